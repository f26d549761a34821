/*
 * Implements com.c.a.a.c with methods whose bodies are all empty, so every call, whichever
 * overload it picks, ignores its arguments and returns without effect.
 */
package com.allaren.hairball.utils.helper;

public class NoOpLogger implements com.c.a.a.c
{

    @Override
    public void a(String msg) {

    }

    @Override
    public void a(String msg, boolean newLine) {

    }

    /**
     * Even with empty bodies, callers of the varargs overloads still evaluate every argument and
     * build the varargs array before the call.
     */
    @Override
    public void a(String msg, Object... args) {

    }

    @Override
    public void b(String msg) {

    }

    @Override
    public void b(String msg, Object... args) {

    }

    @Override
    public void c(String msg) {

    }

    @Override
    public void c(String msg, Object... args) {

    }

    @Override
    public void d(String msg, Object... args) {

    }

    @Override
    public void e(String msg, Object... args) {

    }

    @Override
    public void f(String msg, Object... args) {

    }

    @Override
    public void g(String msg, Object... args) {

    }

    @Override
    public void h(String msg, Object... args) {

    }

    @Override
    public void i(String msg, Object... args) {

    }

    @Override
    public void j(String msg, Object... args) {

    }

    @Override
    public void k(String msg, Object... args) {

    }

    @Override
    public void l(String msg, Object... args) {

    }

    @Override
    public void m(String msg, Object... args) {

    }

    @Override
    public void n(String msg, Object... args) {

    }

    @Override
    public void o(String msg, Object... args) {

    }

    @Override
    public void p(String msg, Object... args) {

    }

    @Override
    public void q(String msg, Object... args) {

    }

    @Override
    public void r(String msg, Object... args) {

    }

    @Override
    public void s(String msg, Object... args) {

    }

    @Override
    public void t(String msg, Object... args) {

    }

    /**
     * The overload that takes three int values after the text ignores them too; nothing is
     * checked, so no value of those numbers can cause an error here.
     */
    @Override
    public void a(String msg, int row, int start, int count) {

    }

}
