/*
 * Draws a centred rounded-rectangle badge whose text and colour depend on the current state. The
 * owner state shows a caller-supplied text on a light purple background, and the join state shows
 * a fixed text on a darker purple one. STATE_NONE, and any state without a drawing branch, leaves
 * the view empty. Text baselines are recomputed from the view height in onSizeChanged. Each
 * horizontal start is measured from the canvas width on the first draw of that state and then
 * reused. The setters only change the state and text and post a redraw.
 */
package com.allaren.hairball.business.circle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.allaren.base.util.AppUtils;

public class CircleMemberOperationView extends View {

    public static final int STATE_NONE = 0;
    public static final int STATE_JOIN = 1;
    public static final int STATE_OWNER = 2;
    /**
     * drawState has no branch for this value, so it draws nothing, the same as STATE_NONE.
     */
    public static final int STATE_OTHER = 3;

    /**
     * A single paint shared by both badges; its colour is set just before each background is
     * drawn.
     */
    private Paint bgPaint;
    private Paint joinTextPaint;
    private Paint ownerTextPaint;

    @ColorInt
    private int ownerBgColor;
    @ColorInt
    private int joinBgColor;

    /**
     * Baseline y values derived from the view height by calcTextBaseline; they stay 0 until the
     * first size change.
     */
    private int ownerTextY;
    private int joinTextY;

    /**
     * -1 marks a value not yet measured. Once set, it stays fixed even if the text or width
     * changes later.
     */
    private int ownerTextX = -1;//居中，比较后再赋值
    private int joinTextX = -1;//居中，比较后再赋值

    private String ownerText = "我是圈主";
    private String joinText = "加入";

    private int state;//当前状态

    private RectF backgroundRect = new RectF();

    private int verticalPadding;
    private int horizontalPadding;
    private int cornerRadius;



    public CircleMemberOperationView(Context context) {
        this(context, null);
    }

    public CircleMemberOperationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMemberOperationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }


    /**
     * Text sizes and paddings are given in dp and converted to pixels here, so they scale with
     * screen density.
     */
    private void initPaints(Context context) {
        this.ownerTextPaint = new Paint();
        this.ownerTextPaint.setColor(Color.WHITE);
        this.ownerTextPaint.setTextSize((int) AppUtils.dpToPx(context,15));
        this.ownerTextPaint.setAntiAlias(true);

        this.joinTextPaint = new Paint();
        this.joinTextPaint.setColor(Color.WHITE);
        this.joinTextPaint.setTextSize((int) AppUtils.dpToPx(context,13));
        this.joinTextPaint.setAntiAlias(true);

        this.bgPaint = new Paint();
        this.bgPaint.setColor(Color.RED);
        this.bgPaint.setAntiAlias(true);

        this.verticalPadding = (int) AppUtils.dpToPx(context , 2);
        this.horizontalPadding = (int) AppUtils.dpToPx(context , 2);
        this.cornerRadius = (int) AppUtils.dpToPx(context, 2);

        this.ownerBgColor = 0xFF9589F7;
        this.joinBgColor = 0xFF895ABE;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The baselines depend only on height, so they are refreshed on every size change rather
        // than on every draw.
        this.ownerTextY = calcTextBaseline(ownerTextPaint , h);
        this.joinTextY = calcTextBaseline(joinTextPaint, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.state == STATE_NONE) {
            //do nothing;
        } else {
            drawState(state,canvas);
        }
    }

    private void drawState(int state, Canvas canvas) {
        if(state == STATE_OWNER){
            if(this.ownerTextX == -1){
                // Centres the text horizontally; for example, with a 200 px canvas and 60 px of
                // text, x = 70.
                this.ownerTextX = (int) ((canvas.getWidth() - ownerTextPaint.measureText(ownerText) )/2.f);
            }
            float textWidth = ownerTextPaint.measureText(ownerText);
            float textHeight = ownerTextPaint.getTextSize();
            // The background is sized from the text size, not the font metrics. For a 40 px
            // canvas, 30 px text and 4 px padding, top = 1 and bottom = 39.
            backgroundRect.set(
                ownerTextX - horizontalPadding,
                (canvas.getHeight() - textHeight) / 2.f - verticalPadding,
                ownerTextX + textWidth + horizontalPadding,
                (canvas.getHeight() + textHeight) / 2.f + verticalPadding
            );

            bgPaint.setColor(ownerBgColor);
            canvas.drawRoundRect(backgroundRect , cornerRadius, cornerRadius, bgPaint);

            // Uses the baseline from onSizeChanged, so the glyphs sit vertically centred inside
            // the rectangle drawn above.
            canvas.drawText(ownerText, this.ownerTextX ,this.ownerTextY ,ownerTextPaint);

        } else if (state == STATE_JOIN) {
            if(this.joinTextX == -1){
                this.joinTextX = (int) ((canvas.getWidth() - joinTextPaint.measureText(joinText) )/2.f);
            }

            float textWidth = joinTextPaint.measureText(joinText);
            float textHeight = joinTextPaint.getTextSize();
            backgroundRect.set(
                joinTextX - horizontalPadding,
                (canvas.getHeight() - textHeight) / 2.f - verticalPadding,
                joinTextX + textWidth + horizontalPadding,
                (canvas.getHeight() + textHeight) / 2.f + verticalPadding
            );

            bgPaint.setColor(joinBgColor);
            canvas.drawRoundRect(backgroundRect , cornerRadius, cornerRadius, bgPaint);

            canvas.drawText(this.joinText,this.joinTextX,this.joinTextY,joinTextPaint);
        }
    }


    /**
     * 显示“是圈主”状态
     * @param msg   显示的信息
     */
    public void setOwnerState(@NonNull String msg) {
        this.ownerText = msg;
        // postInvalidate schedules the redraw through the UI thread, so these setters can be
        // called from any thread.
        state = STATE_OWNER;
        postInvalidate();
    }

    /**
     * Shows the fixed join text; unlike the owner state, the text cannot be changed by the caller.
     */
    public void setJoinState(){
        state = STATE_JOIN;
        postInvalidate();
    }

    /**
     * 计算绘制Text的基线y坐标
     * @return  y轴坐标
     */
    private int calcTextBaseline(Paint paint , int viewHeight){
        // Centres the font box (top to bottom) in the view. For top = -28, bottom = 8 and a height
        // of 40, delta = 2 and the baseline = 30.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        float delta = (viewHeight - textHeight )/2 ;

        // If the view is no taller than the font box, the text is pinned to the top edge, with its
        // ascent just touching y = 0.
        if(delta <= 0){
            return (int)(-fontMetrics.top);
        }else {
            return (int)(delta - fontMetrics.top);
        }
    }



    public void setNoneState() {
        this.state = STATE_NONE;
        postInvalidate();
    }


}
