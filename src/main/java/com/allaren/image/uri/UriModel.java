package com.allaren.image.uri;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * One kind of image URI: says whether it handles a URI and opens its data. Network URIs are
 * downloaded into the disk cache first and read from there.
 */
public abstract class UriModel {

    public abstract boolean match(String uri);

    /**
     * Opens the image data. Called on a worker thread; the caller closes the stream.
     */
    public abstract InputStream openStream(Context context, String uri) throws IOException;

    /**
     * Whether the data comes from the network.
     */
    public boolean isFromNet() {
        return false;
    }
}
