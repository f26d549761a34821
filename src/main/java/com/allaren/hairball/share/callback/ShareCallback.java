package com.allaren.hairball.share.callback;

/**
 * 分享结果回调: the outcome a share platform reports back.
 */
public interface ShareCallback
{
    void onShareSuccess();

    void onShareFailed();

    void onShareCancelled();
}
