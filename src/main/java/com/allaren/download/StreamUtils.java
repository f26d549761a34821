/*
 * Reads an InputStream to its end in 4 KB chunks and decodes the collected bytes as UTF-8.
 */
package com.allaren.download;

import com.allaren.base.util.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {

    /**
     * Returns an empty string if reading or decoding fails, after reporting the exception; the
     * caller remains responsible for closing the stream.
     */
    public static String readToString(InputStream is) {
        String result = "";
        try {

            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }

            result = baos.toString("UTF-8");
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        return result;
    }
}
