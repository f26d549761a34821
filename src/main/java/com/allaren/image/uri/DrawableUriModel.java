package com.allaren.image.uri;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * drawable://ID URIs for the app's own bitmap resources.
 */
public class DrawableUriModel extends UriModel {

    public static final String SCHEME = "drawable://";

    public static String makeUri(int resId) {
        return SCHEME + resId;
    }

    @Override
    public boolean match(String uri) {
        return uri.startsWith(SCHEME);
    }

    @Override
    public InputStream openStream(Context context, String uri) throws IOException {
        int resId;
        try {
            // Everything after the scheme must parse as an int; otherwise the parse error becomes
            // an IOException naming the URI.
            resId = Integer.parseInt(uri.substring(SCHEME.length()));
        } catch (NumberFormatException e) {
            throw new IOException("bad resource uri " + uri);
        }
        return context.getResources().openRawResource(resId);
    }
}
