/*
 * ImageSpan that centers its drawable vertically within the line instead of sitting on the
 * baseline. getSize shapes the font metrics around the drawable's height and reserves 3 extra
 * pixels after it. draw then translates the drawable to the middle of the line box.
 */
package com.allaren.hairball.widget.font;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

@SuppressWarnings("unused")
public class CenteredImageSpan
        extends ImageSpan
{
    public CenteredImageSpan(Drawable b)
    {
        super(b);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint)
    {
        Drawable b = getDrawable();
        canvas.save();
        // For example, a line box from 0 to 40 with a drawable 20 high gives transY 10.
        int transY = (bottom - top - b.getBounds().bottom) / 2 +
                top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm)
    {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null)
        {
            Paint.FontMetricsInt fmPaint =
                    paint.getFontMetricsInt();
            int emHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // For example, a drawable 40 high and a font 20 high give top 15 and bottom 25. The
            // line extends 25 above and 15 below the baseline, which is 40 in total.
            int top = drHeight / 2 - emHeight / 4;
            int bottom = drHeight / 2 + emHeight / 4;
            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        return rect.right + 3;
    }
}
