/*
 * Extends b_2 with three integers: scale mode, rotation and flip mode. These are copied onto the
 * instance returned by a(Context, boolean, boolean), and back from the player passed to a(View,
 * ViewGroup, d), with applyTransform run after each copy. After k(), the view is sized to the
 * screen width with a height taken from the video's aspect ratio, swapping dimensions for 90 or
 * 270 degrees. The flip matrix is applied again whenever the surface texture appears or changes
 * size.
 */
package com.allaren.hairball.widget.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.c.a.d.a.a_2;
import com.c.a.d.a.d;
import com.c.a.d.b_2;
import com.allaren.hairball.utils.UiUtils;

public class HairballControlVideo extends b_2 {

    /**
     * In the code shown, flipMode alone takes effect locally, as the case in applyFlip: 0 is
     * identity, 1 horizontal and 2 vertical. scaleMode and rotation are only copied between
     * instances.
     */
    private int scaleMode = 0;
    private int rotation = 0;
    private int flipMode = 0;

    public HairballControlVideo(Context context) {
        super(context);
    }

    public HairballControlVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HairballControlVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    private void onInit() {
    }


    /**
     * 应用旋转
     */
    private void applyRotation() {
        if (bc) {
            H.setRotation(K);
            H.requestLayout();
        }
    }

    /**
     * 应用变换
     */
    private void applyTransform() {
        if (bc) {
            T();
            if (H != null) {
                H.requestLayout();
            }
        }
    }

    @Override
    public a_2 a(Context context, boolean actionBar, boolean statusBar) {
        // The super call's result is cast to this class and given this view's three values, then
        // applyTransform runs on that copy.
        HairballControlVideo gsyBaseVideoPlayer = (HairballControlVideo) super.a(context, actionBar, statusBar);
        gsyBaseVideoPlayer.scaleMode = scaleMode;
        gsyBaseVideoPlayer.rotation = rotation;
        gsyBaseVideoPlayer.flipMode = flipMode;
        gsyBaseVideoPlayer.applyTransform();
        return gsyBaseVideoPlayer;
    }

    @Override
    protected void a(Context context) {
        super.a(context);
        onInit();
    }

    @Override
    protected void a(View thumbImageViewCache, ViewGroup parentShowContainer, d gsyBaseVideoPlayer) {
        super.a(thumbImageViewCache, parentShowContainer, gsyBaseVideoPlayer);

        HairballControlVideo controlVideo = (HairballControlVideo) gsyBaseVideoPlayer;
        // The passed player's values are copied back into this view and applied, but only when it
        // is non-null.
        if (controlVideo != null) {
            scaleMode = controlVideo.scaleMode;
            rotation = controlVideo.rotation;
            flipMode = controlVideo.flipMode;

            applyTransform();
        }
    }

    /**
     * Width is the screen width and height keeps the video's ratio. For example, a 1080 screen
     * with 1920x1080 video gives 1080/1920×1080 = 607.5, truncated to 607. Non-positive sizes are
     * ignored.
     */
    public void setAspectRatio(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            int width = UiUtils.getScreenWidth();
            int height = (int) ((float) width / (float) videoWidth * (float) videoHeight);
            UiUtils.setLayoutSize(aL, width, height);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Reports scrollable only for negative (upward) directions, never downward.
        return direction < 0;
    }

    /**
     * Mirror matrices pivot at the middle, width/2 or height/2, so the flipped frame keeps the
     * same bounds. A flipMode other than 0, 1 or 2 applies nothing.
     */
    protected void applyFlip() {
        switch (flipMode) {
            case 0:
                Matrix matrix = new Matrix();
                matrix.setScale(1, 1, H.getWidth() / 2, 0);
                H.setTransform(matrix);
                H.invalidate();
                break;
            case 1:
                Matrix horizontalFlipMatrix = new Matrix();
                //水平翻转
                horizontalFlipMatrix.setScale(-1, 1, H.getWidth() / 2, 0);
                H.setTransform(horizontalFlipMatrix);
                H.invalidate();
                break;
            case 2:
                Matrix verticalFlipMatrix = new Matrix();
                //垂直翻转
                verticalFlipMatrix.setScale(1, -1, 0, H.getHeight() / 2);
                H.setTransform(verticalFlipMatrix);
                H.invalidate();
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return super.getLayoutId();
    }

    public void resetPosition() {
        UiUtils.setLayoutSize(aG, 0, 0);
    }

    @Override
    public void k() {
        super.k();

        // The three values are used as width, height and rotation. At 90 or 270 they are swapped,
        // so a 1920x1080 source at 90 becomes setAspectRatio(1080, 1920), giving height
        // screen/1080×1920.
        int videoWidth = com.c.a.b_2.a().m();
        int videoHeight = com.c.a.b_2.a().n();
        int videoRotation = com.c.a.b_2.a().o();
        if (videoRotation == 90 || videoRotation == 270) {
            setAspectRatio(videoHeight, videoWidth);
        } else {
            setAspectRatio(videoWidth, videoHeight);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);

        // Rotation and flip are applied again each time the surface becomes available.
        applyRotation();
        applyFlip();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        // The flip pivot depends on the current width and height, so a size change recomputes the
        // matrix.
        applyFlip();
    }
}
