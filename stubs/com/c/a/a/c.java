/*
 * Stand-in for GSYVideoPlayer's VideoAllCallBack (obfuscated in this tree as com.c.a.a.c; not
 * served on Maven Central). Which event reaches which method in this stand-in:
 * a(url) tap on the video surface; a(url, locked) lock button; a(url, objects) back button;
 * b(url) prepared; b(url, objects) seek bar released; c(url) controls shown or hidden;
 * c(url, objects) playback completed; d(url, objects) playback error;
 * a(url, width, height, rotation) video size known. The other methods are never called.
 */
package com.c.a.a;

public interface c {

    void a(String msg);

    void a(String msg, boolean newLine);

    void a(String msg, Object... args);

    void b(String msg);

    void b(String msg, Object... args);

    void c(String msg);

    void c(String msg, Object... args);

    void d(String msg, Object... args);

    void e(String msg, Object... args);

    void f(String msg, Object... args);

    void g(String msg, Object... args);

    void h(String msg, Object... args);

    void i(String msg, Object... args);

    void j(String msg, Object... args);

    void k(String msg, Object... args);

    void l(String msg, Object... args);

    void m(String msg, Object... args);

    void n(String msg, Object... args);

    void o(String msg, Object... args);

    void p(String msg, Object... args);

    void q(String msg, Object... args);

    void r(String msg, Object... args);

    void s(String msg, Object... args);

    void t(String msg, Object... args);

    void a(String msg, int row, int start, int count);
}
