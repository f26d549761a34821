package com.allaren.hairball.widget.video;

/**
 * How video content is fitted into its view (see MatrixCalculator). The ordinal is the value of
 * the scaleType attribute of HairBallVideoView, so the order must not change.
 */
public enum ImageScaleType {
    NONE,
    FIT_XY,
    FIT_CENTER,
    FIT_START,
    FIT_END,
    LEFT_TOP,
    LEFT_CENTER,
    LEFT_BOTTOM,
    CENTER_TOP,
    CENTER,
    CENTER_BOTTOM,
    RIGHT_TOP,
    RIGHT_CENTER,
    RIGHT_BOTTOM,
    LEFT_TOP_CROP,
    LEFT_CENTER_CROP,
    LEFT_BOTTOM_CROP,
    CENTER_TOP_CROP,
    CENTER_CROP,
    CENTER_BOTTOM_CROP,
    RIGHT_TOP_CROP,
    RIGHT_CENTER_CROP,
    RIGHT_BOTTOM_CROP,
    START_INSIDE,
    CENTER_INSIDE,
    END_INSIDE
}
