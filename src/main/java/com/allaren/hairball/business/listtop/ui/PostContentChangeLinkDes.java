/*
 * Edits a single description line and returns it with RESULT_OK under the "data" extra. The
 * caller's current text and a fallback hint arrive as "data" and "data_sub". An empty field falls
 * back to the hint, and if both are empty it shows an error and stays open.
 */
package com.allaren.hairball.business.listtop.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseActivity;
import com.allaren.hairball.utils.helper.KeyboardHelper;
import com.allaren.hairball.widget.filter.LengthLimitInputFilter;
import com.allaren.hairball.widget.filter.StringCleanInputFilter;
import com.allaren.hairball.widget.filter.TrimInputFilter;
import com.allaren.hairball.widget.toast.ToastUtils;

public class PostContentChangeLinkDes extends BaseActivity implements View.OnClickListener {

    /**
     * Starts for result with request code 20, which PostContentActivity handles; the caller must
     * be the base library's BaseActivity.
     */
    public static void launch(com.allaren.base.ui.BaseActivity activity, String content, String subContent) {
        Intent intent = new Intent(activity, PostContentChangeLinkDes.class);
        intent.putExtra("data", content);
        intent.putExtra("data_sub", subContent);
        activity.startActivityForResult(intent, 20);
        activity.animateFadeRightIn();
    }

    private EditText bodyEdit;
    private String subHint;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        ((TextView) findViewCached(R.id.tv_title)).setText("编辑");

        TextView save = findViewCached(R.id.btn_title_save);
        save.setText("保存");
        save.setVisibility(View.VISIBLE);
        save.setTextColor(getResources().getColor(R.color.theme_text_clickable));

        bodyEdit = findViewCached(R.id.et_body);
        bodyEdit.addFilter(new StringCleanInputFilter());
        // Input is capped at 100 characters by the length filter.
        bodyEdit.addFilter(new LengthLimitInputFilter(100));
        bodyEdit.addFilter(new TrimInputFilter());

        bodyEdit.setText(getIntent().getStringExtra("data"));
        // Places the cursor at the end of the pre-filled text.
        bodyEdit.setSelection(bodyEdit.getText().toString().length());
        subHint = getIntent().getStringExtra("data_sub");
        // The hint doubles as the value saved when the field is left empty.
        bodyEdit.setHint(subHint);
        setClickListeners(this, R.id.btn_title_save);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_post_content_link_des;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_save:
                KeyboardHelper.hideKeyboard(bodyEdit);
                // Trimmed input wins; for example, spaces only with hint "abc" returns "abc".
                String des = bodyEdit.getText().toString().trim();
                if (TextUtils.isEmpty(des)) {
                    des = bodyEdit.getHint().toString();
                    if (TextUtils.isEmpty(des)) {
                        ToastUtils.showError("描述不能为空");
                        return;
                    }
                }
                Intent data = new Intent();
                data.putExtra("data", des);
                setResult(RESULT_OK, data);
                // The result is set before closing, so the caller receives it when this screen
                // returns.
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
