/*
 * The display styles that ImageLoaderConfig registers display options for.
 */
package com.allaren.hairball.component.imageloader;

public enum ImageStyle
{
    RECT,

    CIRCLE,

    RECT_BLUR,

    ROUND_MINI_RECT,

    ROUND_RECT,

    TOP_ROUND_RECT,

    TOP_ROUND_RECT_BLUR,

    WINDOW_BACKGROUND,
}
