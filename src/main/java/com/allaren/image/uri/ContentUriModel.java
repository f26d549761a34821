/*
 * Opens content and android.resource URIs as streams through the context's content resolver.
 */
package com.allaren.image.uri;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * content:// URIs and android.resource:// URIs, opened through the content resolver.
 */
public class ContentUriModel extends UriModel {

    @Override
    public boolean match(String uri) {
        // A case-sensitive prefix test.
        return uri.startsWith("content://") || uri.startsWith("android.resource://");
    }

    @Override
    public InputStream openStream(Context context, String uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
        // openInputStream can return null; turning that into FileNotFoundException means callers
        // get either a stream or an exception.
        if (in == null) {
            throw new FileNotFoundException(uri);
        }
        return in;
    }
}
