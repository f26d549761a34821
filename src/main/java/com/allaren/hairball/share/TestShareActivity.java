/*
 * Screen for trying out sharing: the user picks an image, fills in a title and a description, then
 * taps one of five platform buttons. onCreate binds the text views and registers this activity as
 * the click listener. The add-image button starts a picker, and its result writes a file path into
 * the path view. Each platform button works only once that path is set; it builds a ShareBuild
 * from the fields plus a fixed target url, the launcher bitmap and one image url. A short toast
 * reports a failed share.
 */
package com.allaren.hairball.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allaren.hairball.R;

public class TestShareActivity extends Activity implements View.OnClickListener
{

    private final String mimeType = "image/*";

    private TextView titleView;

    private TextView desView;

    private TextView imagePathView;

    /**
     * The platform constant picks the target; all other share data are the same for every
     * platform.
     */
    private void shareToPlatform(int platform)
    {
        ShareBuild shareBuild = new ShareBuild(platform).setActivity(this).
                setTitle(titleView.getText().toString().trim()).
                setDescription(desView.getText().toString().trim()).
                setTargetUrl("http://www.baidu.com").
                setLocalFile(imagePathView.getText().toString().trim()).
                setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).
                setImgUrls(new String[]{"http://images.example/uploads/test.jpg"});
        // share returns false when the request cannot be sent, and the user then sees a short
        // failure toast.
        if (!ShareClient.getInstance(this).share(shareBuild)){
            Toast.makeText(this,"分享失败",Toast.LENGTH_SHORT).show();
        }
    }

    public void openImagePicker()
    {
        Intent intent = new Intent();
        // Restricts results to items that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_PICK);
        // ACTION_OPEN_DOCUMENT exists only from KitKat on, so older devices fall back to
        // ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        else
        {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        // This request code must match the case in onActivityResult, or the picked image is
        // ignored.
        startActivityForResult(intent, 0x0102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 0x0102:
                // data is null when the picker returns nothing, and the path view then keeps its
                // old text.
                if(data != null)
                {
                    // The returned Uri goes through FileUtils.getPath, and its result becomes the
                    // path that onClick requires before sharing.
                    String path = com.allaren.hairball.utils.FileUtils.getPath(this,data.getData());
                    imagePathView.setText(path);
                }
                break;
            default:break;
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // The add-image button is checked first so it works with no image chosen. Every platform
        // button is blocked with a toast while the path view is empty.
        if (id == R.id.btn_add_img)
        {
            openImagePicker();
        }
        else if (TextUtils.isEmpty(imagePathView.getText().toString()))
        {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.btn_qq)
        {
            shareToPlatform(ShareClient.SHARE_QQ_FRIENDS);
        }
        else if (id == R.id.btn_zone)
        {
            shareToPlatform(ShareClient.SHARE_QQ_CIRCLE);
        }
        else if (id == R.id.btn_session)
        {
            shareToPlatform(ShareClient.SHARE_WECHAT_FRIENDS);
        }
        else if (id == R.id.btn_moments)
        {
            shareToPlatform(ShareClient.SHARE_WECHAT_CIRCLE);
        }
        else if (id == R.id.btn_sina)
        {
            shareToPlatform(ShareClient.SHARE_SINA_WEIBO);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_share);

        View addImgView = findViewById(R.id.btn_add_img);
        titleView = findViewById(R.id.tv_title);
        desView = findViewById(R.id.tv_des);
        imagePathView = findViewById(R.id.tv_img);
        // One listener handles all six buttons, and onClick tells them apart by view id.
        addImgView.setOnClickListener(this);
        findViewById(R.id.btn_qq).setOnClickListener(this);
        findViewById(R.id.btn_zone).setOnClickListener(this);
        findViewById(R.id.btn_session).setOnClickListener(this);
        findViewById(R.id.btn_moments).setOnClickListener(this);
        findViewById(R.id.btn_sina).setOnClickListener(this);
    }

}
