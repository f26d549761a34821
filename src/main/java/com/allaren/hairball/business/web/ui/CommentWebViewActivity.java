/*
 * Shows a list entry's linked page using the WebActivity machinery, with a footer showing the
 * discussion count that closes the screen when tapped. The static start method picks the URL from
 * the entry's first media item and routes app-scheme links inside the app. Otherwise it launches
 * this activity with the entry parcelled in the intent, and initData reads the entry back to fill
 * the count. After the first finished page, onPageFinish may schedule one scripted click to start
 * playback on two known music hosts.
 */
package com.allaren.hairball.business.web.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.TaskScheduler;
import com.allaren.hairball.R;
import com.allaren.hairball.component.route.handler.SchemeIntentRouter;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.ListTopMediaBean;
import com.allaren.hairball.utils.UiUtils;

public class CommentWebViewActivity extends WebActivity implements View.OnClickListener {

    private TextView commentCountView;

    private ListTopBean topBean;
    /**
     * Set by the first finished page with a non-null URL, so the scripted click is tried at most
     * once per screen, even when that page matches no host.
     */
    private boolean clickTriggered;

    public static void start(Context context, ListTopBean bean) {
        Context c = context;
        if (c == null) {
            c = AppTaskManager.getInstance().getCurrentContext();
            if (c == null) {
                return;
            }
        }

        Intent intent = new Intent(c, CommentWebViewActivity.class);

        // URL choice: HTML media uses the media URL and audio media uses its link URL. Any other
        // media keeps the entry link and also passes the entry title. With no media the link is
        // kept and no title is sent, so the page's own title can be shown.
        String url = bean.getLink();

        ListTopMediaBean mediaBean;
        if ((mediaBean = bean.getFirstMedia()) != null) {
            if (mediaBean.isHtml()) {
                url = mediaBean.getUrl();
            } else if (mediaBean.isAudio()) {
                url = mediaBean.getLinkUrl();
            } else {
                intent.putExtra("extra_title", bean.getTitle());
            }
        }

        // App scheme links are routed inside the app
        if (url != null && url.startsWith("hairball")) {
            BaseActivity activity = AppTaskManager.getInstance().getCurrentActivity();
            // When the router accepts the link, the intent built above is dropped and nothing is
            // launched.
            if (activity != null && SchemeIntentRouter.handleUri(activity, Uri.parse(url))) {
                return;
            }
        }

        intent.putExtra("extra_url", url);
        intent.putExtra("extra_bean", bean);
        // Empty content leaves WebActivity with no inline HTML to show if the URL is empty.
        intent.putExtra("extra_content", "");

        if (c instanceof BaseActivity) {
            c.startActivity(intent);
            ((BaseActivity) c).animateFadeRightIn();
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        commentCountView = findViewCached(R.id.tv_comment_total);

        setClickListeners(this, R.id.layout_bottom);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        topBean = getIntent().getParcelableExtra("extra_bean");

        // Relies on the extra_bean that start puts in the intent.
        commentCountView.setText(String.valueOf(topBean.getDiscussCount()));
    }

    @Override
    public void onClick(View v) {
        UiUtils.onViewClick(v);

        // The bottom bar acts as a back button, so it plays the same fade-left animation as the
        // system back.
        switch (v.getId()) {
            case R.id.layout_bottom:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onPageFinish(String url, WebView webView) {
        //自动播放
        if (!clickTriggered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (url != null) {
                clickTriggered = true;

                if (url.contains("music.163.com")) {
                    // The delays of 2000 ms and 1000 ms give the page time to build its player
                    // before the first element with that class is clicked.
                    addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> webView.loadUrl("javaScript:(document.getElementsByClassName('m-song-clickarea')[0].click());"), 2000L));
                } else if (url.contains("h.xiami.com")) {
                    addSubscription(TaskScheduler.scheduleDelayedOnMain(() -> webView.loadUrl("javaScript:(document.getElementsByClassName('audio-player-component__cover-mask')[0].click());"), 1000L));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animateFadeLeftIn();
    }
}
