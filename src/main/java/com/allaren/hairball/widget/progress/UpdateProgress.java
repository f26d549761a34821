/*
 * A determinate horizontal ProgressBar (0-100) for version updates that draws centred text over
 * the bar. While the bar is disabled, it shows loadingText with a cycling number of trailing
 * characters. Once setRetryListener makes it enabled and clickable, it shows failText.
 * setCloseTextDisplay turns the text off.
 */
package com.allaren.hairball.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.allaren.component.versionupdate.IUpdateProgress;
import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

public class UpdateProgress extends ProgressBar implements IUpdateProgress {

    private String loadingText = "毛球更新中···";
    private String failText = "下载失败、点击继续";

    private TextPaint textPaint;

    private int textX;
    private int textY;

    private float textWidth;
    private int textAscent;

    private int dotCount = 0;

    private boolean closeTextMode;

    /**
     * dotCount advances on every call, so the returned trim length cycles 2, 1, 0, 3. onDraw
     * removes that many characters from the end of loadingText, so the trailing dots animate only
     * as often as the view redraws.
     */
    private int getPointLength() {
        dotCount++;
        dotCount = dotCount % 4;
        return 3 - dotCount;
    }

    public UpdateProgress(Context context) {
        this(context, null);
    }

    public UpdateProgress(Context context, @Nullable AttributeSet attrs) {
        // The horizontal style attribute gives the bar its horizontal look when no style is
        // passed.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public UpdateProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setMax(100);
        setProgress(0);
        textPaint = new TextPaint();
        textPaint.setColor(getResources().getColor(R.color.global_text_gray_dark_max));
        textPaint.setTextSize(AppUtils.dpToPx(13.0F));

        // Measured once at full length, so textX centres the full string and the shortened
        // versions start at the same x.
        textWidth = textPaint.measureText(loadingText);
        textPaint.setAntiAlias(true);
        textAscent = (int) textPaint.ascent();
        // ADD blends the text colour with the bar pixels underneath.
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    @Override
    public void start() {
        setProgress(0);
        setVisibility(VISIBLE);
        setEnabled(false);
        setClickable(false);
    }

    @Override
    public void setRetryListener(OnClickListener listener) {
        // post runs the change on the view's UI thread, so this method can be called from other
        // threads.
        post(() -> {
            setEnabled(true);
            setClickable(true);
            setOnClickListener(listener);
            postInvalidate();
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!closeTextMode) {
            // Enabled and clickable together mean the retry state set by setRetryListener.
            // failText is measured on each draw to centre it.
            if (isEnabled() && isClickable()) {
                canvas.drawText(failText, 0, failText.length(), (canvas.getWidth() - textPaint.measureText(failText)) / 2.0f
                        , textY, textPaint);
            } else {
                canvas.drawText(loadingText, 0, loadingText.length() - getPointLength(), textX, textY, textPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        textX = (int) ((w - textWidth) / 2.0f);
        // Baseline that centres the text vertically. With h = 40 and an ascent of -12, the
        // baseline is (12 + 40) / 2 = 26.
        textY = (Math.abs(textAscent) + h) / 2;
    }

    public void setCloseTextDisplay(boolean close) {
        this.closeTextMode = close;
        // Closing the text also blocks clicks, and passing false later does not re-enable them.
        if (closeTextMode) {
            setEnabled(false);
            setClickable(false);
        }
    }
}
