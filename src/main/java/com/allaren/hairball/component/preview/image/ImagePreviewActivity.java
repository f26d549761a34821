/*
 * Shows the preview pager with a description panel at the bottom, driven by a BottomSheetBehavior.
 * When a page is shown, showPageIndicator posts a task that reads the page's description, but only
 * if its media is a ListTopMediaBean. That text goes through setDescription to updateDescription,
 * which fades the panel out, swaps the text, resizes the sheet and fades it back in. The sheet
 * callback and the close button share autoExpandEnabled: hiding the sheet clears it so later pages
 * do not reopen the panel, and pressing the button while the sheet is hidden sets it again.
 * Background fades from the base activity also slide and fade the panel.
 */
package com.allaren.hairball.component.preview.image;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.dialog.old.DialogFactory;
import android.support.design.widget.BottomSheetBehavior;
import com.allaren.image.request.CancelCause;
import com.allaren.image.request.ImageRequest;

public class ImagePreviewActivity extends BasePreviewActivity implements View.OnClickListener, View.OnLongClickListener
{

    //底部描述
    private TextView descView;
    private NestedScrollView descScrollView;

    private Vibrator vibrator;

    private BottomSheetBehavior bottomSheet;

    private LinearLayout bottomLayout;

    //用以当用户手动折叠之后，不再自动展开
    private boolean autoExpandEnabled = true;

    private void hideBottomSheet()
    {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private ImageRequest imageLoader;

    /**
     * Null, empty and whitespace-only text all become an empty string. For example, "  " turns
     * into updateDescription(""), which hides the panel.
     */
    private void setDescription(String description)
    {

        if (TextUtils.isEmpty(description))
        {
            description = "";
        }

        if (description.trim().length() == 0)
        {
            updateDescription("");
        } else
        {
            updateDescription(description);
        }
    }

    private void updateDescription(String strDesc)
    {
        if (strDesc != null) //strDesc为null时，表示直接跟换数据
        {
            // Empty text hides the panel and returns without touching the sheet. A panel coming
            // back from INVISIBLE starts at alpha 0, so the fade starts from transparent.
            if (TextUtils.isEmpty(strDesc))
            {
                bottomLayout.setVisibility(View.INVISIBLE);
                return;
            }
            if (bottomLayout.getVisibility() == View.INVISIBLE)
            {
                bottomLayout.setAlpha(0);
            }
            bottomLayout.setVisibility(View.VISIBLE);
        }
        // The text change, scroll reset and resize all run in the end action, after the 150 ms
        // fade to transparent. A null strDesc keeps the current text and only reruns this part.
        bottomLayout.animate().alpha(0).setDuration(150).withEndAction(() ->
        {
            if (strDesc != null)
            {
                descView.setText(strDesc);              //设置描述
            }
            descScrollView.scrollTo(0, 0);

            if (!TextUtils.isEmpty(descView.getText()))
            {
                adjustBottomSheetHeight();           //调整高度

                // The sheet expands only if it has not been hidden since autoExpandEnabled was
                // last set.
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED && autoExpandEnabled)
                {
                    //展开
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
            bottomLayout.animate().alpha(1).setDuration(150);
        });

    }

    private void initBottomSheet()
    {
        bottomSheet = BottomSheetBehavior.from(bottomLayout);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onSlide(@NonNull View view, float slideOffset)
            {
            }

            @Override
            public void onStateChanged(@NonNull View view, int newState)
            {
                // Every move to hidden clears the flag, including hideBottomSheet from the close
                // button.
                if (newState == BottomSheetBehavior.STATE_HIDDEN)  //手动折叠
                {
                    autoExpandEnabled = false;
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED)
                {
                    // The size is recomputed each time the sheet settles expanded.
                    adjustBottomSheetHeight();
                } else
                {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    {
                        // When the peek height equals the full panel height, collapsed would
                        // already show the whole panel, so the state is moved to expanded.
                        if (bottomSheet.getPeekHeight() == bottomLayout.getHeight())
                        {
                            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                }
            }
        });

        // STATE_HIDDEN can only be used if the sheet is hideable, and both the close button and a
        // user swipe rely on it.
        bottomSheet.setHideable(true);

        setClickListeners(this, R.id.btn_close_bottom);
    }

    /**
     * Sizes the panel from the description's line count, at 21dp per line. More than ten lines are
     * capped at ten lines and the rest scrolls inside descScrollView. The panel height is the text
     * height plus 22dp.
     */
    private void adjustBottomSheetHeight()
    {
        int lines = 0;
        Layout descViewLayout = descView.getLayout();
        if (descViewLayout == null)  //无法获取
        {
            // Integer truncation applies here. For example, 60 characters gives 2 lines, and fewer
            // than 25 characters gives 0, which the last branch raises to 1.
            lines = (int) (descView.getText().length() / 25.0f);  //估算 每行25个字
        } else
        {
            lines = descViewLayout.getLineCount();
        }

        int lineHeight = (int) AppUtils.dpToPx(21f);
        // The current width is reused so that only the height changes.
        int bottomViewWidth = bottomLayout.getLayoutParams().width;

        int descViewHeight = 0;
        if (lines >= 10)
        {
            // At ten or more lines the height is capped at ten line heights, and with no layout
            // the cap alone applies. No padding is added in this branch.
            descViewHeight = Math.min(lineHeight * 10, descViewLayout == null ? Integer.MAX_VALUE : descViewLayout.getHeight());
        } else if (lines > 1)
        {
            // A real layout gives its measured height. Without one, for example 4 estimated lines
            // give 4 × 21dp, plus paddings in both cases.
            descViewHeight = descViewLayout != null ? (descViewLayout.getHeight() + descScrollView.getPaddingTop() + descView.getPaddingBottom())
                    : lineHeight * lines + descScrollView.getPaddingTop() + descView.getPaddingBottom();
        } else
        {
            descViewHeight = lineHeight * Math.max(lines, 1) + descScrollView.getPaddingTop() + descView.getPaddingBottom();
        }

        // The peek shows one line plus the same paddings and the same 22dp extra, so a collapsed
        // sheet shows the first line.
        int peekHeight = (int) (1 * lineHeight + descScrollView.getPaddingTop() + descView.getPaddingBottom() + AppUtils.dpToPx(22f));

        bottomSheet.setPeekHeight(peekHeight);
        UiUtils.setLayoutSize(bottomLayout, bottomViewWidth, (int) (descViewHeight + AppUtils.dpToPx(22f)));

    }

    @Override
    protected void updateBackgroundAlpha(float alpha)
    {
        super.updateBackgroundAlpha(alpha);
        // The clamp comes after the base call, so only the panel uses the clamped value. Alpha 1
        // gives no offset, 0.5 moves the panel down one full height, and 0 moves it down two
        // heights.
        if (alpha < 0)
        {
            alpha = 0;
        }
        //设置底部描述内容
        bottomLayout.setTranslationY(bottomLayout.getHeight() * 2 * (1 - alpha));
        bottomLayout.setAlpha(alpha);
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);
        // initBottomSheet needs bottomLayout, so these lookups must run first.
        descView = findViewCached(R.id.tv_des);
        descScrollView = findViewCached(R.id.layout_des);
        bottomLayout = findViewCached(R.id.layout_bottom);

        initBottomSheet();
    }

    @Override
    protected void setBackgroundAlpha(float alpha)
    {
        super.setBackgroundAlpha(alpha);
        bottomLayout.setAlpha(alpha);
    }

    @Override
    protected void showPageIndicator(int position)
    {
        super.showPageIndicator(position);

        if (imageLoader != null)
        {
            imageLoader.cancel(CancelCause.BE_REPLACED);
        }

        // Posted so it runs later on the UI thread. position is the page that is now showing.
        backgroundView.post(() ->
                {
                    // Only a ListTopMediaBean has a description; any other media clears and hides
                    // the panel.
                    MediaBean mediaBean = previewList.get(position).getMediaBean();
                    if (mediaBean instanceof ListTopMediaBean)
                    {
                        setDescription(((ListTopMediaBean) mediaBean).getDescription());
                    } else
                    {
                        setDescription(null);
                    }
                }
        );

    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_image_preview;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Any other click closes the preview via onBackPressed. That includes taps that preview
        // pages forward to the activity.
        if (v.getId() == R.id.btn_close_bottom)
        {
            if (bottomSheet != null)
            {
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN)
                {
                    // Reopening turns auto expansion back on and reruns updateDescription with
                    // null, which keeps the current text and expands the sheet if there is any
                    // text.
                    autoExpandEnabled = true;
                    updateDescription(null); //更新数据
                } else
                {
                    autoExpandEnabled = false;
                    hideBottomSheet();
                }
            }
        } else
        {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (imageLoader != null)
        {
            imageLoader.cancel(CancelCause.PAUSE_DOWNLOAD);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Builds the media dialog for the current page. The vibration and the dialog only happen
        // when the factory returns a dialog, and the long press is consumed either way.
        Dialog dialog = DialogFactory.createDialog(DialogFactory.DIALOG_PREVIEW, new DialogFactory.MediaDialogConfig(ImagePreviewActivity.this, previewList.get(getCurrentPosition()).getMediaBean()), null);
        if (dialog != null)
        {
            if (vibrator == null)
            {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            // A vibration failure is ignored so the dialog still shows.
            try
            {
                vibrator.vibrate(50);
            } catch (Exception e)
            {
            }
            dialog.show();
        }
        //将事件消费掉
        return true;
    }
}
