/*
 * Builds and drives a share panel whose logic sits entirely in the nested ShareDialogBuilder.
 * Setters store the share data and layout flags; create() inflates the outer panel plus a
 * scrollable or fixed inner button row, fills in default image and links, hides buttons the flags
 * rule out and wires every button to the builder's onClick. The builder stays alive as the click
 * listener, so clicks read its fields as they stand at click time and forward them to
 * ShareListener. The builder never dismisses the dialog itself; closing is left to the listener's
 * onDismiss.
 */
package com.allaren.hairball.widget.dialog.old;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allaren.base.AppTaskManager;
import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.BitmapUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.toast.ToastUtils;

/**
 * 分享面板
 */

public class ShareDialog extends Dialog {

    /**
     * Both widths are computed once when the class loads and shared by every panel.
     */
    public static final int screenWidth = UiUtils.getScreenWidth();
    public static final int compactWidth = UiUtils.getCompactWidth();

    /**
     * Private, so panels are only made through ShareDialogBuilder.create().
     */
    private ShareDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public interface ShareListener {
        void onSinaShare(String titleText, String linkUrl, String shareContent, Bitmap image);

        void onWechatFriendShare(String titleText, String linkUrl, String shareContent, Bitmap image, String imageUrl, String shareUrl);

        void onWechatCircleShare(String titleText, String linkUrl, String shareContent, Bitmap image, String imageUrl, String shareUrl);

        void onQqShare(String titleText, String linkUrl,String imageUrl, String shareContent, String shareUrl);

        void onCopy(String text);

        void onRemove(Activity activity, ListTopBean bean);

        void onDismiss();
    }

    /**
     * Holds all share data and serves as the click listener for every button in the panel it
     * creates.
     */
    public static class ShareDialogBuilder implements View.OnClickListener {

        private ShareListener listener;
        private Context context;

        private ShareDialog dialog;
        //--标题文字
        private String titleText;
        //--要分享的内容
        public String shareContent;
        public String shareTitle;
        //--网络封面图url
        private String imageUrl;
        //--分享后跳转url
        private String linkUrl;
        private String summary;
        //--分享图片
        Bitmap image;

        public ListTopBean topBean;

        //--是否可滑动
        private boolean scrollable;
        //--第二行按钮是否可见
        private boolean showSecondLine = false;
        //--分享链接
        public String shareUrl = null;
        //--举报目标id
        private String reportTargetId;

        //--是否隐藏微博分享按钮
        public boolean hideSinaButton;

        /**
         * When true, create() skips the defaults and hides the moments button, and copy returns
         * titleText instead of linkUrl.
         */
        public boolean isTextOnly;

        /**
         * Has no setter; when true the panel uses compactWidth and setButtonWidths neither centers
         * the row nor adds margins.
         */
        public boolean compactLayout;

        public ShareDialogBuilder(Context context) {
            this.context = context;
        }

        public ShareDialogBuilder setTitleText(String title) {
            this.titleText = title;
            return this;
        }

        /**
         * Splits on the "{&@}" marker: "Title{&@}Body" gives index 5, title "Title" and content
         * "Body"; "Title{&@}" gives 5 + 4 = 9, equal to the length, so content is "". Without a
         * marker both fields get the whole text; null or empty input leaves them unchanged.
         */
        public ShareDialogBuilder setShareText(String shareString) {
            if (!TextUtils.isEmpty(shareString)) {
                int index = shareString.indexOf("{&@}");
                if (index < 0) {
                    shareContent = shareString;
                    shareTitle = shareString;
                } else {
                    shareTitle = shareString.substring(0, index);
                    if (index + "{&@}".length() < shareString.length()) {
                        shareContent = shareString.substring(index + "{&@}".length(), shareString.length());
                    } else {
                        shareContent = "";
                    }
                }
            }
            return this;
        }

        public ShareDialogBuilder setLinkUrl(String url) {
            this.linkUrl = url;
            return this;
        }

        public ShareDialogBuilder setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        public ShareDialogBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareDialogBuilder setImage(Bitmap image) {
            // The bitmap is compressed once here; the compressed copy is what the share callbacks
            // receive.
            this.image = BitmapUtils.compressBitmap(image);
            return this;
        }

        public ShareDialogBuilder setListener(ShareListener listener) {
            this.listener = listener;
            return this;
        }

        public ShareDialogBuilder setReportTargetId(String targetId) {
            this.reportTargetId = targetId;
            return this;
        }

        public ShareDialogBuilder setShowSecondLine(boolean show) {
            this.showSecondLine = show;
            return this;
        }

        public ShareDialogBuilder setTopBean(ListTopBean topBean) {
            this.topBean = topBean;
            return this;
        }

        public ShareDialogBuilder setShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        public ShareDialogBuilder setHideSinaButton(boolean hideSinaButton) {
            this.hideSinaButton = hideSinaButton;
            return this;
        }

        public ShareDialogBuilder setTextOnly(boolean textOnly) {
            isTextOnly = textOnly;
            return this;
        }

        public ShareDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // compactLayout selects the narrower width for the whole panel.
            int width = compactLayout ? compactWidth : screenWidth;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog = new ShareDialog(context, R.style.transparent_dialog);
            LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.dialog_share, null, false);

            View subView;
            if (scrollable) {
                subView = inflater.inflate(R.layout.dialog_share_inner_scrollable, null);
                //平分宽度
                ViewGroup itemView = subView.findViewById(R.id.layout_btn_group);
                // Only the scrollable row gets computed button widths; the fixed layout keeps its
                // own sizes.
                setButtonWidths(itemView, compactLayout);
            } else {
                subView = inflater.inflate(R.layout.dialog_share_inner_no_scroll, null);
                // The second row exists only in the fixed layout and shows when requested; its
                // remove button also needs a topBean.
                if (showSecondLine) {
                    subView.findViewById(R.id.layout_second_line).setVisibility(View.VISIBLE);
                    if (topBean != null) {
                        subView.findViewById(R.id.btn_share_remove).setVisibility(View.VISIBLE);
                    }
                }
            }

            // Index 0 places the button row above the views already in the outer layout.
            contentView.addView(subView, 0);

            // Defaults are written back into the builder fields, so later clicks send them too;
            // text-only panels get none.
            if (!isTextOnly) {
                //分享默认值
                if (image == null) {
                    //默认图片
                    image = BitmapUtils.decodeResource(context, R.drawable.ic_launcher);
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    //默认网络封面图
                    imageUrl = "http://img9.3lian.com/c1/vector/10/01/274.jpg";
                }
                if (TextUtils.isEmpty(linkUrl)) {
                    //默认跳转地址
                    linkUrl = "http://www.baidu.com";
                }
                // Hiding the btn_share_sina button swaps in the one-line copy button where the
                // layout has one, and wires it here because the general wiring below does not
                // cover it.
                if (hideSinaButton) {
                    contentView.findViewById(R.id.btn_share_sina).setVisibility(View.GONE);
                    View copyButton = contentView.findViewById(R.id.btn_share_copy_one_line);
                    if (copyButton != null) {
                        copyButton.setVisibility(View.VISIBLE);
                        copyButton.setOnClickListener(this);
                    }
                }

            } else {
                //纯文字时不显示朋友圈分享
                contentView.findViewById(R.id.btn_share_wx_circle).setVisibility(View.GONE);
            }

            contentView.findViewById(R.id.btn_close).setOnClickListener(this);
            contentView.findViewById(R.id.btn_share_sina).setOnClickListener(this);
            contentView.findViewById(R.id.btn_share_wx_friend).setOnClickListener(this);
            contentView.findViewById(R.id.btn_share_wx_circle).setOnClickListener(this);
            contentView.findViewById(R.id.btn_share_qq).setOnClickListener(this);
            // Copy, report and remove are wired only when the scrollable layout or the second row
            // is in use.
            if (scrollable || showSecondLine) {
                contentView.findViewById(R.id.btn_share_copy).setOnClickListener(this);
                contentView.findViewById(R.id.btn_share_report).setOnClickListener(this);
                contentView.findViewById(R.id.btn_share_remove).setOnClickListener(this);
            }

            dialog.setContentView(contentView, layoutParams);
            return dialog;
        }

        @Override
        public void onClick(View v) {
            // Without a listener every button, including close, does nothing, since closing
            // happens only through onDismiss.
            if (listener == null) {
                return;
            }
            UiUtils.preventDoubleClick(v);
            switch (v.getId()) {
                case R.id.btn_close:
                    listener.onDismiss();
                    break;
                case R.id.btn_share_sina:
                    // This target receives shareTitle, the part before the marker, while the other
                    // share targets receive shareContent.
                    listener.onSinaShare(titleText, linkUrl, shareTitle, image);
                    break;
                case R.id.btn_share_wx_friend:
                    listener.onWechatFriendShare(titleText, linkUrl, shareContent, image, summary, shareUrl);
                    break;
                case R.id.btn_share_wx_circle:
                    listener.onWechatCircleShare(titleText, linkUrl,shareContent, image, summary, shareUrl);
                    break;
                case R.id.btn_share_qq:
                    listener.onQqShare(titleText, linkUrl, imageUrl, shareContent, shareUrl);
                    break;
                case R.id.btn_share_copy:
                case R.id.btn_share_copy_one_line:
                    // Both copy buttons copy titleText for text-only panels and linkUrl otherwise.
                    listener.onCopy(isTextOnly ? titleText : linkUrl);
                    break;
                case R.id.btn_share_report:
                    // The success toast shows whenever the network is connected; the report
                    // request is sent only with a target id, and the listener is asked to dismiss
                    // in every case.
                    if (NetworkMonitor.getInstance().isConnected()) {
                        ToastUtils.showToast("举报成功");
                        if (!TextUtils.isEmpty(reportTargetId)) {
                            HairballApi.reportCircleObject(reportTargetId);
                        }
                    } else {
                        ToastUtils.showError(context.getString(R.string.no_net));
                    }
                    listener.onDismiss();
                    break;

                case R.id.btn_share_remove:
                    // The remove callback always receives an Activity: the builder's context if it
                    // is one, else the current activity from AppTaskManager.
                    Activity activity;
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    } else {
                        //Context 不是 Activity 时取当前 Activity
                        activity = AppTaskManager.getInstance().getCurrentActivity();
                    }
                    listener.onRemove(activity, topBean);
                    break;
            }
        }
    }

    /**
     * 设置各按钮的宽度
     */
    private static void setButtonWidths(ViewGroup parent, boolean compactLayout) {
        // Each child gets a fifth of the screen at most: 1080 / 5.6 = 192.86, cast to 192. In the
        // normal layout the row is centered, which needs FrameLayout params on the parent, and
        // every child after the first gets a 10dp start margin. Children must carry LinearLayout
        // params.
        if (parent != null) {
            int num = parent.getChildCount();
            int btnWidth = (int) (UiUtils.getScreenWidth() / 5.6f);
            if (!compactLayout) {
                FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) parent.getLayoutParams());
                params.gravity = Gravity.CENTER_HORIZONTAL;
            }
            for (int i = 0; i < num; i++) {
                View childView = parent.getChildAt(i);
                LinearLayout.LayoutParams childViewParams = (LinearLayout.LayoutParams) childView.getLayoutParams();
                childViewParams.width = btnWidth;
                if (!compactLayout && i != 0) {
                    childViewParams.setMarginStart((int) AppUtils.dpToPx(10f));
                }
                childView.setLayoutParams(childViewParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void show() {
        super.show();
    }
}
