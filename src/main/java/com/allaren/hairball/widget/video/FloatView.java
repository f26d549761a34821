/*
 * Animates bitmaps flying along random cubic curves from a start point to a spot near an end
 * point, growing and tilting in the first half, straightening in the second and fading near the
 * end. A background thread with its own Looper runs updates: each message 1 moves every item one
 * step and requests a redraw, and onDraw sends the next message 1 when done, so the loop runs
 * while items keep moving. The static drawing flag, raised during onDraw, makes updates retry and
 * sends new items to a pending list. setPoints must set two distinct points before spawnItems or
 * startAnimation.
 */
package com.allaren.hairball.widget.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.allaren.hairball.R;
import com.allaren.hairball.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class FloatView extends View
{

    /**
     * Handler of the constructing thread; the background thread replaces it once its Looper is
     * prepared, and until then messages sent here are not handled by this view.
     */
    private Handler handler = new Handler();
    private final int spawnCount = 1;
    private final float fadeThreshold = 0.7f;
    private Paint paint;
    /**
     * Items in flight; the two-argument constructor wraps this in a synchronized list, whose lock
     * onDraw holds while iterating.
     */
    private List<FloatItem> floatingItems = new ArrayList<>();
    /**
     * Items spawned during a draw, moved into floatingItems by the next update.
     */
    private List<FloatItem> pendingItems = new ArrayList<>();
    private Random random = new Random();
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Bitmap likeBitmap;
    /**
     * Per view: detaching this view stops its own updates and spawn loops.
     */
    private volatile boolean detached;

    public volatile boolean running;
    /**
     * Static, so a draw in progress in any FloatView makes every instance defer its updates and
     * queue new items.
     */
    private static volatile boolean drawing = false;

    /**
     * Delegates to the attribute constructor, so the same setup applies.
     */
    public FloatView(Context context)
    {
        this(context, null);
    }

    public FloatView(Context context, @Nullable AttributeSet attrs)
    {
        // After the three-argument constructor has started the update thread, the lists are
        // wrapped and the bitmap used for sourceId 0 is loaded.
        this(context, attrs, 0);

        floatingItems = Collections.synchronizedList(floatingItems);
        pendingItems = Collections.synchronizedList(pendingItems);
        likeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_like);
        detached = false;
    }

    @SuppressLint("HandlerLeak")
    public FloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        new Thread()
        {
            @Override
            public void run()
            {
                // Gives the thread a Looper for the handler created next; Looper.loop blocks until
                // onDetachedFromWindow quits it.
                Looper.prepare();
                handler = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // After detach, queued messages are dropped, which ends the update loop.
                        if (detached)
                        {
                            return;
                        }

                        switch (msg.what)
                        {
                            case 1:
                                updateItems();
                                break;
                        }
                    }
                };
                Looper.loop();
            }
        }.start();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * 生成运动路径
     *
     * @param start 起点
     * @param end   终点
     * @return 路径
     */
    private Path buildPath(Point start, Point end, int backroundCenterX, boolean clockwise)
    {

        // offWidth / 2 becomes a Random bound, so start and end must differ by at least 2 pixels
        // in y, since nextInt throws for a bound of 0.
        int offWidth = Math.abs(start.y - end.y);
        int x2 = (int) (AppUtils.dpToPx(30) + random.nextInt((int) AppUtils.dpToPx(60)));
        int x3 = (int) (AppUtils.dpToPx(30) + random.nextInt((int) AppUtils.dpToPx(60)));

        int y2 = start.y - random.nextInt(offWidth / 2); //保持y2在y0的上方
        int y3 = end.y + random.nextInt(offWidth / 2); //保持y3在y4的下方

        int x0 = start.x;
        int x4 = end.x;

        int y0 = start.y;
        int y4 = end.y;

        Path path = new Path();
        path.moveTo(x0, y0);

        // Control points straddle backroundCenterX: clockwise, center 500, x2 40 and x3 70 put
        // them at x 460 and 570, bending the curve left then right; counter-clockwise mirrors
        // this.
        path.cubicTo(
            // 左右两侧横向拉伸
            clockwise ? backroundCenterX - x2 : backroundCenterX + x2,
            y2,
            clockwise ? backroundCenterX + x3 : backroundCenterX - x3,
            y3,
            x4,
            y4);
        return path;

    }

    /**
     * Passed to buildPath as the horizontal center of the curve's control points.
     */
    private int mode;

    private void updateItems()
    {
        // During a draw the update is re-queued rather than run, so it is tried again after onDraw
        // finishes.
        if (drawing)
        {
            Message.obtain(handler, 1).sendToTarget();
            return;
        }

        // 添加待添加的物体
        if (pendingItems.size() > 0)
        {
            floatingItems.addAll(pendingItems);
            pendingItems.clear();
        }

        if (floatingItems.size() > 0)
        {
            // 运动物体
            boolean reDraw = false;
            // Walks backwards so removing index i does not shift the items still to visit.
            for (int i = floatingItems.size() - 1; i >= 0; i--)
            {
                FloatItem floatItem = floatingItems.get(i);

                // advance() comes first so every item moves even once reDraw is already true.
                reDraw = floatItem.advance() || reDraw;
                if (floatItem.finished)
                {
                    floatingItems.remove(i);
                    Log.d("floatView", "删除了一个对象, 集合还剩: " + floatingItems.size());
                }
            }

            // When every item has finished, no redraw happens, so onDraw sends no further message
            // 1 and the loop stops until new items are spawned.
            if (reDraw && !drawing)
            {
                postInvalidate();
            }
        }
    }

    public void stop()
    {
        running = false;
    }

    public void startAnimation(@DrawableRes int resId)
    {
        // Spawns one item every 200 ms on its own thread until stop() clears running or the view
        // is detached.
        new Thread(() ->
        {
            running = true;

            while (running && !detached)
            {
                spawnItems(resId, 1);
                SystemClock.sleep(200);
            }
        }).start();
    }

    public void spawnItems(int sourceId, int count)
    {
        // Both points are (0, 0) until setPoints is called, so spawning earlier throws here.
        if (startPoint.equals(endPoint))
        {
            throw new IllegalStateException("动画的开始和结束点不能一致");
        }

        Bitmap bitmap = sourceId == 0 ? likeBitmap : BitmapFactory.decodeResource(getContext().getResources(), sourceId);

        for (int i = 0; i < count; i++)
        {
            boolean clockwise;

            // A lone item picks a random side; several cycle clockwise, random, counter-clockwise
            // so a burst spreads both ways.
            if (count == 1)
            {
                clockwise = random.nextBoolean();
            }
            else
            {
                switch (i % 3)
                {
                    case 0:
                        clockwise = true;
                        break;
                    case 1:
                        clockwise = random.nextBoolean();
                        break;
                    case 2:
                        clockwise = false;
                        break;
                    default:
                        clockwise = true;
                        break;
                }
            }

            // 在结束点周围生成一个终点
            int rangeX = (int) AppUtils.dpToPx(60);
            int rangeY = rangeX;

            Point start = new Point(startPoint.x, startPoint.y);
            // The end lands left of endPoint by a random amount below rangeX and below it by a
            // random amount below rangeY.
            Point end = new Point(
                endPoint.x + (random.nextBoolean() ? -random.nextInt(rangeX) : -random.nextInt(rangeX)),
                endPoint.y + random.nextInt(rangeY));
            Path path = this.buildPath(start, end, mode, clockwise);
            FloatItem item = new FloatItem(path, start, end, bitmap, clockwise);

            // Items created during a draw wait in pendingItems, so floatingItems is not added to
            // while onDraw iterates it.
            if (drawing)
            {
                pendingItems.add(item);
            }
            else
            {
                floatingItems.add(item);
            }
        }

        // Starts an update; if the loop is already running, this adds another message 1 to it.
        Message.obtain(handler, 1).sendToTarget();
    }

    public void setPoints(Point start, Point end, int mode)
    {
        // A null point keeps the stored one; coordinates are copied, so later changes to the
        // caller's Point have no effect.
        if (start != null)
        {
            startPoint.set(start.x, start.y);
        }

        if (end != null)
        {
            endPoint.set(end.x, end.y);
        }

        this.mode = mode;
    }

    public class FloatItem
    {
        Path path;
        PathMeasure pathMeasure;
        // 点
        Point startPoint, endPoint;
        // 当前长度
        int distance;
        // 当前位置
        float[] position = new float[2];
        float[] tangent = new float[2];
        // 增长度的step
        float step = 0.01f;
        // 资源
        Bitmap bitmap;
        // 新的位置
        Matrix matrix = new Matrix();
        int pathLength;

        float progress;
        // 飞的时候一直转
        final int maxRotation = 20;
        // 是否结束
        boolean finished;

        boolean clockwise;

        FloatItem(@NonNull Path path,
            Point startPoint,
            Point endPoint,
            Bitmap bitmap,
            boolean clockwise)
        {
            this.path = path;
            this.pathMeasure = new PathMeasure(path, false);

            this.startPoint = startPoint;
            this.endPoint = endPoint;
            this.bitmap = bitmap;
            this.clockwise = clockwise;

            pathLength = (int) pathMeasure.getLength();

            position[0] = startPoint.x;
            position[1] = startPoint.y;

            matrix.setScale(0, 0);
            matrix.setTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            this.distance = (int) ((random.nextInt(100) / 100) * (pathMeasure.getLength() / 5));
        }

        /**
         * 前进一步
         */
        boolean advance()
        {
            // distance is an int, so the added fraction is truncated: for a path of length 250
            // each step adds 2 (2.5 to 2, then 4.5 to 4), finishing after about 126 steps.
            distance += pathLength * step;

            // A finished item returns false, counting as unmoved for reDraw, and updateItems
            // removes it.
            if (distance > pathLength)
            {
                // 超出长度, 结束了
                finished = true;
                return false;
            }

            progress = distance * 1.0f / pathLength;

            // 获取当前的位置
            pathMeasure.getPosTan(distance, position, tangent);

            matrix.reset();

            // Second half keeps full size while the tilt returns from maxRotation to 0 (or 340
            // back to 360) as floatProgress goes from 0 to 1.
            if (progress > 0.5f)
            {
                // 已经进入半程
                float floatProgress = (progress - 0.5f) / 0.5f;

                matrix.preTranslate(position[0] - bitmap.getWidth() / 2,
                    position[1] - bitmap.getHeight() / 2);

                matrix.preRotate(clockwise ? 0 + ((1.0f - floatProgress) * maxRotation) : 360 - ((1.0f - floatProgress) * maxRotation));
            }
            else
            {
                // 尚未进入半程
                float floatProgress = progress / 0.5f;


                // The pre-operations compose translate, scale, rotate, so the bitmap is rotated
                // about its top-left corner, scaled, then moved to sit roughly centered on the
                // path point.
                matrix.preTranslate(position[0] - (bitmap.getWidth() * floatProgress / 2),
                    position[1] - (bitmap.getHeight() * floatProgress / 2));

                // Example: progress 0.2 gives floatProgress 0.4, scale 0.7 and a tilt of 8
                // degrees; scale reaches 1 from progress 0.35 on.
                float scale = Math.min(1.0f, 0.3f + floatProgress);

                matrix.preScale(scale, scale);

                matrix.preRotate(clockwise ? 0 + (floatProgress * maxRotation) : 360 - (floatProgress * maxRotation));

            }

            return true;

        }

    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops this view's updates and spawn loop, then ends the background Looper; the
        // main-Looper check covers a handler still belonging to the constructing thread.
        detached = true;
        if (handler != null && handler.getLooper() != Looper.getMainLooper())
        {
            handler.getLooper().quit();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Raised before drawing so updateItems and spawnItems leave floatingItems alone until the
        // draw ends.
        drawing = true;
        super.onDraw(canvas);

        // Items show only right of one third of the width and below one eighth of the height.
        canvas.clipRect(
            canvas.getWidth() / 3,
            canvas.getHeight() / 8,
            canvas.getWidth(),
            canvas.getHeight());

        // Holding the wrapper's own lock makes adds and removes through it wait until iteration
        // ends.
        synchronized (floatingItems)
        {
            for (int i = 0; i < floatingItems.size(); i++)
            {
                FloatItem item = floatingItems.get(i);
                if (!item.finished)
                {
                    // Alpha falls linearly from 255 at progress 0.7 to 0 at 1; progress 0.85 gives
                    // 127.
                    if (item.progress >= fadeThreshold)
                    {
                        // 透明
                        paint.setAlpha((int) ((1 - item.progress) / (1 - fadeThreshold) * 255));
                        canvas.drawBitmap(item.bitmap, item.matrix, paint);
                    }
                    else
                    {
                        paint.setAlpha(255);
                        canvas.drawBitmap(item.bitmap, item.matrix, paint);
                    }
                }
            }
        }

        drawing = false;
        // Requests the next update, keeping the animation going after each frame.
        Message.obtain(handler, 1).sendToTarget();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

}
