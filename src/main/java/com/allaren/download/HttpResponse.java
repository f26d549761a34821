package com.allaren.download;

/**
 * A successful HTTP reply: status code, Content-Length (-1 when unknown) and the content, either
 * the body read as a String or the still-open body stream.
 */
public class HttpResponse<T> {

    private final int code;
    private final long contentLength;
    private final T content;

    public HttpResponse(int code, long contentLength, T content) {
        this.code = code;
        this.contentLength = contentLength;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public long getContentLength() {
        return contentLength;
    }

    public T getContent() {
        return content;
    }
}
