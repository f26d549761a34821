package com.allaren.download;

/**
 * A failed HTTP request or download: code is the HTTP status, or -1 when the request failed
 * before a status was read, -2 when the response stream could not be read or written. detail
 * holds the error body or the cause's text.
 */
public class DownloadException extends Exception {

    private final int code;
    private final String msg;
    private final String detail;

    public DownloadException(int code, String msg, String detail) {
        super("code=" + code + ", msg=" + msg + ", detail=" + detail);
        this.code = code;
        this.msg = msg;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDetail() {
        return detail;
    }
}
