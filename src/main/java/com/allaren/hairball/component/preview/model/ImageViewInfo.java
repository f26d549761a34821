/*
 * Captures a view's current image state and window position as an ImageViewInfo, which feeds the
 * zoom transition of the preview screen. fromView reads a plain ImageView directly. For a
 * HairBallVideoImage it reads the inner R.id.image_view. Any other view contributes only its size,
 * view matrix and position. The result has the padded content box in window coordinates, the
 * original image size when a SizedDrawable reports one, and the scale type, matrix and circle-clip
 * flag. When asked, it also holds the view background.
 */
package com.allaren.hairball.component.preview.model;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.allaren.hairball.R;
import com.allaren.hairball.widget.video.HairBallVideoImage;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.image.drawable.LoadingDrawable;
import com.allaren.image.drawable.SizedDrawable;
import com.allaren.image.process.CircleImageProcessor;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.shape.CircleCrop;
import com.allaren.image.util.DiskUtils;

public class ImageViewInfo extends BaseImageInfo
{
    /**
     * fromView stores the view background here, not the image drawable, and only when drawBgOnly
     * is set and no image drawable was found.
     */
    private Drawable drawable;
    private Matrix matrix;

    public ImageViewInfo(RectF rectF, int width, int height)
    {
        super(rectF, width, height);
    }

    @Nullable
    public static ImageViewInfo fromView(View view)
    {
        return fromView(view, false);
    }

    /**
     * Returns null only for a null view. Every non-null view yields an info, even with no image.
     */
    @Nullable
    public static ImageViewInfo fromView(View view, boolean drawBgOnly)
    {
        ImageViewInfo info = null;
        if (view != null)
        {
            ImageView.ScaleType scaleType = null;

            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            // The content size starts as the view size and is replaced only by a SizedDrawable's
            // origin size.
            int drawableWidth = viewWidth;
            int drawableHeight = viewHeight;
            Drawable drawable = null;
            Matrix matrix = null;
            boolean circleClip = false;

            if (view instanceof ImageView)
            {
                ImageView imageView = (ImageView) view;

                drawable = DiskUtils.unwrapDrawable(imageView.getDrawable());
                // A LoadingDrawable placeholder is skipped, so a still-loading image keeps the
                // view size. Origin size is used only when both intrinsic dimensions are not -1.
                if (drawable != null && !(drawable instanceof LoadingDrawable))
                {
                    if (drawable instanceof SizedDrawable && drawable.getIntrinsicHeight() != -1 && drawable.getIntrinsicWidth() != -1)
                    {
                        SizedDrawable sized = (SizedDrawable) drawable;
                        drawableWidth = sized.getOriginWidth();
                        drawableHeight = sized.getOriginHeight();
                    }
                }

                if (imageView instanceof AdoreImageView)
                {
                    DisplayOptions options = ((AdoreImageView) imageView).getOptions();

                    // Round display is detected from the image options: either a CircleCrop shaper
                    // or a CircleImageProcessor sets the flag.
                    circleClip = options.getShaper() instanceof CircleCrop || options.getProcessor() instanceof CircleImageProcessor;
                }

                scaleType = imageView.getScaleType();
                // For an ImageView this is the content matrix (getImageMatrix). The video branch
                // below uses the inner view's transform (getMatrix) instead.
                matrix = imageView.getImageMatrix();
            }
            else if (view instanceof HairBallVideoImage)
            {
                //视频控件取内部的封面图
                ImageView imageView = view.findViewById(R.id.image_view);
                if (imageView != null)
                {
                    drawable = DiskUtils.unwrapDrawable(imageView.getDrawable());
                    if (drawable != null && !(drawable instanceof LoadingDrawable))
                    {
                        if (drawable instanceof SizedDrawable && drawable.getIntrinsicHeight() != -1 && drawable.getIntrinsicWidth() != -1)
                        {
                            SizedDrawable sized = (SizedDrawable) drawable;
                            drawableWidth = sized.getOriginWidth();
                            drawableHeight = sized.getOriginHeight();
                        }
                    }

                    scaleType = imageView.getScaleType();
                    // The inner view's matrix is taken only while it is visible. Otherwise matrix
                    // stays null and the outer view's matrix is used below.
                    if (imageView.getVisibility() == View.VISIBLE)
                    {
                        matrix = imageView.getMatrix();
                    }
                }
            }

            if (matrix == null)
            {
                matrix = view.getMatrix();
            }

            //仅在没有图片时取背景
            Drawable background = drawBgOnly && drawable == null ? view.getBackground() : null;

            // The rect is the content box inside padding, in window coordinates. Example: window
            // location (10, 200), a 120 by 80 view and padding 8 on every side give left 18, top
            // 208, right 122 and bottom 272.
            RectF rectF = new RectF();
            int[] location = new int[2];
            view.getLocationInWindow(location);
            rectF.left = location[0] + view.getPaddingLeft();
            rectF.top = location[1] + view.getPaddingTop();
            rectF.right = location[0] + viewWidth - view.getPaddingRight();
            rectF.bottom = location[1] + viewHeight - view.getPaddingBottom();

            // The sizes pass straight to BaseImageInfo, which falls back to the rect's size only
            // if one of them equals -1.
            info = new ImageViewInfo(rectF, drawableWidth, drawableHeight);
            info.setDrawable(background);
            info.setMatrix(matrix);
            info.setScaleType(scaleType);
            info.setCircleClip(circleClip);
        }

        return info;
    }

    public ImageViewInfo setMatrix(Matrix matrix)
    {
        this.matrix = matrix;
        return this;
    }

    public void setDrawable(Drawable drawable)
    {
        this.drawable = drawable;
    }
}
