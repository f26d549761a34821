package com.tencent.bugly.beta.interfaces;

/** Stand-in for Bugly Beta's hot-fix patch callbacks (see {@link com.tencent.bugly.beta.Beta}). */
public interface BetaPatchListener {

    void onPatchReceived(String patchFileUrl);

    void onDownloadReceived(long savedLength, long totalLength);

    void onDownloadSuccess(String msg);

    void onDownloadFailure(String msg);

    void onApplySuccess(String msg);

    void onApplyFailure(String msg);

    void onPatchRollback();
}
