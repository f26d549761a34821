package com.allaren.image.uri;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Absolute paths and file:// URIs.
 */
public class FileUriModel extends UriModel {

    public static final String SCHEME = "file://";

    public static String toPath(String uri) {
        return uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
    }

    @Override
    public boolean match(String uri) {
        return uri.startsWith("/") || uri.startsWith(SCHEME);
    }

    @Override
    public InputStream openStream(Context context, String uri) throws IOException {
        // A missing file surfaces as the FileNotFoundException thrown by FileInputStream.
        return new FileInputStream(new File(toPath(uri)));
    }
}
