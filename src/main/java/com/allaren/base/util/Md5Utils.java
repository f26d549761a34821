/*
 * Computes MD5 digests of files and strings as lowercase hex text, either as the full 32-character
 * form or as a 16-character form cut from its middle. The file path streams the file through the
 * digest in 1 KB chunks. The string path digests the UTF-8 bytes in one call. Both return an empty
 * string for null input, and the file path also does so for a missing file or any error.
 */
package com.allaren.base.util;


import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
    public static String md5OfFile(File file) {
        return md5OfFileWithLength(file, 32);
    }

    public static String md5OfFileWithLength(File file, int length) {
        if (file == null || !file.exists()) {
            return "";
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);

            int len;
            byte[] buffer = new byte[1024];
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // read returns -1 at end of file. Only the len bytes actually read are fed to the
            // digest, since the last chunk is usually shorter than the buffer.
            while ((len = in.read(buffer)) != -1) {
                digester.update(buffer, 0, len);
            }

            String md5Str = toHexString(digester.digest());
            // 16-char form is the middle of the 32-char digest
            if (length == 16 && md5Str.length() == 32) {
                // Keeps characters 8 to 23 of the hex string, which are digest bytes 4 to 11. Any
                // length value other than 16 leaves all 32 characters.
                md5Str = md5Str.substring(8, 24);
            }
            return md5Str;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            AppUtils.closeQuietly(in);
        }
    }

    public static String md5OfString(String value) {
        return md5OfStringWithLength(value, 32);
    }

    public static String md5OfStringWithLength(String value, int length) {
        String toReturn = "";
        if (value == null)
            return toReturn;

        try {
            // An empty string is not digested and the result stays "".
            if (value.length() > 0) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] digestBytes = digest.digest(value.getBytes("utf-8"));

                if (length == 16) {
                    String md5Str = toHexString(digestBytes);
                    toReturn = md5Str.substring(8, 24);
                } else {
                    toReturn = toHexString(digestBytes);
                }
            }
        } catch (Exception e) {
            // If digesting fails, the result falls back to the ByteEncoder.encode output for the
            // UTF-8 bytes. If that also fails, the result stays "".
            try {
                toReturn = new String(ByteEncoder.encode(value.getBytes("utf-8")));
            } catch (Exception e2) {
                // ignored
            }
        }

        return toReturn;
    }

    public static String toHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(2 * b.length);
        for (byte item : b) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, which gives "ff".
            // Single-digit values are zero-padded, so 10 becomes "0a" and every byte yields
            // exactly two characters.
            String v = Integer.toString(item & 0xFF, 16);
            if (v.length() == 1) {
                v = '0' + v;
            }
            builder.append(v);
        }
        return builder.toString();
    }
}
