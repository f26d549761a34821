package com.allaren.image.util;

/**
 * A load failure that is worth another try, e.g. a truncated download.
 */
public class ImageLoadException extends Exception {

    public ImageLoadException(String message) {
        super(message);
    }

    public ImageLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
