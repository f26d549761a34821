/*
 * Holds one static LruCache of Palette results keyed by string, plus two source-only IntDef
 * annotations whose constants pick a swatch colour kind and a palette profile, so int parameters
 * can be checked against them.
 */
package com.allaren.hairball.component.imageloader.palette;

import android.support.annotation.IntDef;
import android.support.v4.util.LruCache;
import android.support.v7.graphics.Palette;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Bitmap调色板
 */
public class BitmapPalette {

    /**
     * LruCache counts entries by default, so at most 20 palettes are kept, shared by all callers.
     */
    private final static LruCache<String, Palette> cache = new LruCache<>(20);

    @IntDef({Swatch.RGB, Swatch.TITLE_TEXT_COLOR, Swatch.BODY_TEXT_COLOR, Swatch.RGB_DARKER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Swatch {

        int RGB = 0;
        int TITLE_TEXT_COLOR = 1;
        int BODY_TEXT_COLOR = 2;
        int RGB_DARKER = 3;

    }

    @IntDef({Profile.VIBRANT, Profile.VIBRANT_DARK, Profile.VIBRANT_LIGHT, Profile.MUTED, Profile.MUTED_DARK, Profile.MUTED_LIGHT, Profile.DOMINANT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Profile {

        int VIBRANT = 0;
        int VIBRANT_DARK = 1;
        int VIBRANT_LIGHT = 2;
        int MUTED = 3;
        int MUTED_DARK = 4;
        int MUTED_LIGHT = 5;
        int DOMINANT = 6;
    }
}
