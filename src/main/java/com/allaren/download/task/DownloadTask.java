/*
 * Describes one download. From the URL and a type code it derives a temp file and a final file in
 * the given directory, both named by the MD5 hex digest of the URL. Data is written to the temp
 * file, and completeDownload renames it to the final name. The volatile cancelled flag is set by
 * cancel from any thread and polled by FileWriteCallback's write loop, which stops after its
 * current chunk.
 */
package com.allaren.download.task;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadTask {

    private String url;
    private String directory;
    private String fileName;
    private String tempName;
    private File tempFile;
    private File targetFile;

    volatile boolean cancelled;

    /**
     * The same URL maps to the same names, which lets a later task resume a partial temp file,
     * e.g. type 1 yields <md5>.jpg and <md5>.download.
     */
    public DownloadTask(String url, int type, String directory) {
        String tempUrlName = md5(url);

        this.url = url;
        this.fileName = buildFileName(tempUrlName, null, type);
        this.tempName = tempUrlName + ".download";
        this.directory = directory;

        tempFile = new File(this.directory, tempName);
        targetFile = new File(this.directory, fileName);
    }

    //UrlMD5
    private static String md5(String s) {
        // Produces 32 lowercase hex characters, two per digest byte; a null string throws
        // NullPointerException at getBytes.
        String result = null;

        try {

            byte[] data = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));

            StringBuilder buf = new StringBuilder(data.length * 2);
            for (byte b : data) {
                // Bytes below 0x10 get a leading zero so each byte is exactly two characters, e.g.
                // 0x0a becomes 0a rather than a.
                if ((b & 0xFF) < 0x10) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(b & 0xFF));
            }

            result = buf.toString();

        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are both required on Java platforms, so these checked exceptions are
            // rethrown unchecked.
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }

        return result;
    }

    /**
     * Type codes 0 to 4 map to known suffixes and any other code gets a placeholder. With no
     * oldExtension the suffix is appended; otherwise every occurrence of oldExtension in the name
     * is replaced.
     */
    private static String buildFileName(String tempName, String oldExtension, int type) {
        String fileExtension = "";
        switch (type) {
            case 0:
                fileExtension = ".apk";
                break;
            case 1:
                fileExtension = ".jpg";
                break;
            case 3:
                fileExtension = ".mp4";
                break;
            case 2:
                fileExtension = ".mp3";
                break;
            case 4:
                fileExtension = ".txt";
                break;
            default:
                fileExtension = ".unkonw";
        }

        if (TextUtils.isEmpty(oldExtension)) {
            return tempName + fileExtension;
        } else {
            return tempName.replace(oldExtension, fileExtension);
        }
    }

    public File getTargetFile() {
        return targetFile;
    }

    public File getTempFile() {
        return tempFile;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTempName() {
        return tempName;
    }

    public void completeDownload() {
        // Moves the temp file to the final name, after which download finds the target existing
        // and skips the network.
        tempFile.renameTo(targetFile);
    }


    public void cancel() {
        cancelled = true;
    }

    public boolean isHttpUrl() {
        // Null or empty URLs are rejected; otherwise any scheme beginning with http passes, which
        // covers both http and https.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && scheme.startsWith("http");
    }
}
