package com.allaren.image.uri;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * http:// and https:// URLs; the loader downloads them into the disk cache and reads from there.
 */
public class HttpUriModel extends UriModel {

    @Override
    public boolean match(String uri) {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public InputStream openStream(Context context, String uri) throws IOException {
        throw new IOException("network data is read from the disk cache: " + uri);
    }

    @Override
    public boolean isFromNet() {
        return true;
    }
}
