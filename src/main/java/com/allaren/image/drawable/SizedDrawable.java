package com.allaren.image.drawable;

/**
 * A drawable that knows the size of the image it was decoded from.
 */
public interface SizedDrawable {

    int getOriginWidth();

    int getOriginHeight();
}
