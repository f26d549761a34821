/*
 * Stand-in for GSYVideoPlayer's GSYMediaPlayerListener (com.shuyu.gsyvideoplayer, obfuscated in
 * this tree as com.c.a.a.a_2; not served on Maven Central): what the video manager tells the view
 * that owns the player.
 */
package com.c.a.a;

public interface a_2 {

    /** onPrepared. */
    void q();

    /** onAutoCompletion. */
    void r();

    /** onError(what, extra). */
    void a(int what, int extra);

    /** onVideoSizeChanged. */
    void k();
}
