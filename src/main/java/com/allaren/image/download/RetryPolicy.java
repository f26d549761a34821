package com.allaren.image.download;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Decides whether a failed download is tried again.
 */
public class RetryPolicy {

    /**
     * Network failures are retried, except an unknown host and a missing file (HTTP 404), which
     * another try will not fix.
     */
    public boolean shouldRetry(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        if (e instanceof UnknownHostException || e instanceof FileNotFoundException) {
            return false;
        }
        return e instanceof IOException;
    }
}
