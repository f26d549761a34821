/*
 * Callback contract for receiving a progress value as an int.
 */
package com.allaren.hairball.network.listener;

public interface ProgressListener
{

    void onProgress(int progress);

}
