/*
 * Lets the user crop an image file and writes the result to a path chosen by the caller. The
 * caller passes source and result paths plus optional size and quality extras, and isCreateAllowed
 * reads them. initData loads the source file into the CropIwaView and registers listeners. The
 * confirm button shows a loading indicator and starts the save. On completion the launching intent
 * comes back with RESULT_OK and both paths; on error only the indicator is hidden and a toast
 * shown, leaving the screen open.
 */
package com.allaren.hairball.component.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;
import com.allaren.hairball.utils.UiUtils;
import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.a_2;

import com.allaren.hairball.widget.toast.ToastUtils;

import fq.d_2;

import java.io.File;

public class StandbyCropActivity extends SampleActivity implements View.OnClickListener
{
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_RESULT_PATH = "resultPath";
    /**
     * Read into targetSize and passed twice to the save options in onClick; a missing extra falls
     * back to DEFAULT_TARGET_SIZE.
     */
    public static final String EXTRA_TARGET_SIZE = "targetSize";
    public static final String EXTRA_QUALITY = "Quality";
    public static final int DEFAULT_TARGET_SIZE = 1080;
    CropIwaView cropView;
    private String sourcePath;
    private String resultPath;
    private int quality;
    private int targetSize = DEFAULT_TARGET_SIZE;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_standby_crop;
    }

    @Override
    protected boolean isCreateAllowed()
    {
        sourcePath = getIntent().getStringExtra(EXTRA_PATH);
        resultPath = getIntent().getStringExtra(EXTRA_RESULT_PATH);
        targetSize = getIntent().getIntExtra(EXTRA_TARGET_SIZE, DEFAULT_TARGET_SIZE);
        // Quality falls back to 80 when the extra is missing.
        quality = getIntent().getIntExtra(EXTRA_QUALITY,80);
        // Both paths are required; a missing one refuses creation before initData, which builds
        // Files from them.
        return resultPath != null && sourcePath != null && super.isCreateAllowed();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        cropView = findViewCached(R.id.crop_view);
        setClickListeners(this, R.id.btn_cancel, R.id.btn_sure);
        cropView.setImageUri(Uri.fromFile(new File(sourcePath)));
        // The callback ignores its uri argument and reports the stored resultPath, so callers read
        // the output location from EXTRA_RESULT_PATH. setResult comes before onBackPressed so the
        // result is already set when the screen closes.
        cropView.setCropSaveCompleteListener(uri -> {

            hideLoading();
            Intent intent = getIntent();
            intent.putExtra(EXTRA_PATH, sourcePath);
            intent.putExtra(EXTRA_RESULT_PATH, resultPath);
            setResult(Activity.RESULT_OK, intent);
            onBackPressed();

        });
        // On failure no result is set, so the user can try again or cancel.
        cropView.setErrorListener(e -> {
            hideLoading();
            ToastUtils.showToast("裁切错误");
        });

        cropView.a().a(new a_2(1, 1)
        ).b(false).o();

        cropView.b().a((float) 0.2).c((float) 0.2).h();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        animateFadeLeftIn();
    }

    @Override
    public void onClick(View v)
    {
        // Taps that UiUtils.isFastClick flags are ignored before any action runs.
        if (UiUtils.isFastClick(v))
        {
            return;
        }
        switch (v.getId())
        {
            case R.id.btn_cancel:
                // Cancel closes without calling setResult, so the caller gets Android's default
                // RESULT_CANCELED.
                onBackPressed();
                break;
            case R.id.btn_sure:
                showLoading();
                // Built from the result file's Uri, the JPEG format, targetSize given twice and
                // quality; the save then ends in one of the two listeners registered in initData.
                d_2 options = new d_2
                        .a_2(Uri.fromFile(new File(resultPath)))
                        .a( Bitmap.CompressFormat.JPEG)
                        .a(targetSize, targetSize)
                        .a(quality)
                        .a();
                cropView.a(options);
                break;
        }
    }
}
