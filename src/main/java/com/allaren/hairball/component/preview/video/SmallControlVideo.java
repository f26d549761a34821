/*
 * Subclass of b_2 that forwards the three constructors unchanged and overrides the hook methods a
 * through f. Each override first calls the superclass version, then passes aF and aG with
 * View.INVISIBLE to a. As a result, whatever visibility the superclass gave those two is replaced
 * every time one of these hooks runs.
 */
package com.allaren.hairball.component.preview.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.c.a.d.b_2;

public class SmallControlVideo extends b_2 {

    public SmallControlVideo(Context context) {
        super(context);
    }

    public SmallControlVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallControlVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    @Override
    protected void a()
    {
        // The superclass call must come first, so that the visibility calls below win over what it
        // sets.
        super.a();
        a(aF, View.INVISIBLE);
        a(aG, View.INVISIBLE);
    }

    @Override
    protected void b()
    {
        super.b();
        a(aF, View.INVISIBLE);
        a(aG, View.INVISIBLE);

        // Only hook b also sets as to GONE and aI to VISIBLE.
        a(as, View.GONE);
        a(aI, View.VISIBLE);
    }

    @Override
    protected void c()
    {
        super.c();
        a(aF, View.INVISIBLE);
        a(aG, View.INVISIBLE);
    }

    @Override
    protected void d()
    {
        super.d();
        a(aF, View.INVISIBLE);
        a(aG, View.INVISIBLE);
    }

    @Override
    protected void e()
    {
        super.e();
        a(aF, View.INVISIBLE);
        a(aG, View.INVISIBLE);
    }

    @Override
    protected void f()
    {
        super.f();
        a(aF, View.INVISIBLE);
        a(aG, View.INVISIBLE);
    }
}
