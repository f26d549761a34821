/*
 * Stand-in for GSYVideoPlayer's ListGSYVideoPlayer (obfuscated in this tree as com.c.a.d.a_2; not
 * served on Maven Central): plays a list of com.c.a.b.b_2 entries, moving to the next one when one
 * completes.
 */
package com.c.a.d;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends b_2 {

    /** the play list. */
    protected List<com.c.a.b.b_2> c = new ArrayList<>();
    /** index playing. */
    protected int d_4;
    private boolean cacheWithPlay;

    public a_2(Context context) {
        super(context);
    }

    public a_2(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public a_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setUp(list, cacheWithPlay, position). */
    public boolean a(List<com.c.a.b.b_2> list, boolean cacheWithPlay, int position) {
        this.c = list;
        this.d_4 = position;
        this.cacheWithPlay = cacheWithPlay;
        if (list == null || position < 0 || position >= list.size()) {
            return false;
        }
        com.c.a.b.b_2 model = list.get(position);
        return a(model.d(), cacheWithPlay, model.b());
    }

    public void copyList(a_2 from) {
        this.c = from.c;
        this.d_4 = from.d_4;
        this.cacheWithPlay = from.cacheWithPlay;
    }

    /** onAutoCompletion: the next entry starts; after the last one the player completes. */
    @Override
    public void r() {
        if (c != null && d_4 < c.size() - 1) {
            d_4++;
            com.c.a.b.b_2 model = c.get(d_4);
            a(model.d(), cacheWithPlay, model.b());
            startPlay();
            return;
        }
        super.r();
    }
}
