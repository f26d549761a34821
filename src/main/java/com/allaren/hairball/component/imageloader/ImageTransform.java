package com.allaren.hairball.component.imageloader;

import com.allaren.image.shape.CircleCrop;
import com.allaren.image.shape.ImageShaper;

/**
 * Shared shapers for app images.
 */
public class ImageTransform
{
    /**
     * Avatars are cut to a circle.
     */
    public static final ImageShaper AVATAR_TRANSFORM = new CircleCrop();
}
