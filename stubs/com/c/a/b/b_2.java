/*
 * Stand-in for GSYVideoPlayer's GSYVideoModel (obfuscated in this tree as com.c.a.b.b_2; not
 * served on Maven Central): one entry of a play list, with the app fork's error flag and retry
 * counter.
 */
package com.c.a.b;

public class b_2 {

    private String url;
    private String title;
    private boolean error;
    private int retry;

    public b_2(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /** setUrl. */
    public void a(String url) {
        this.url = url;
    }

    /** getTitle. */
    public String b() {
        return title;
    }

    /** isError. */
    public boolean c() {
        return error;
    }

    /** getUrl. */
    public String d() {
        return url;
    }

    /** getRetry. */
    public int e() {
        return retry;
    }

    /** setError. */
    public void a(boolean error) {
        this.error = error;
    }

    /** setRetry. */
    public void a(int retry) {
        this.retry = retry;
    }
}
