/*
 * Holds the settings for one HTTP call. It is built fluently from of(url) with setters that return
 * the same instance, and HttpRequester reads it when it opens the connection.
 */
package com.allaren.download;

import java.util.Map;

public class HttpRequest {

    /**
     * Null means GET in HttpRequester.configureMethod.
     */
    private HttpMethod method;
    private String url;
    /**
     * When non-null, each entry is appended to the URL as a query parameter before connecting.
     */
    private Map<String, String> queryParams;
    private Map<String, String> headers;
    private String contentType;
    /**
     * Only sent for POST, and only when non-null.
     */
    private byte[] body;
    private HttpRequest(String url) {
        this.url = url;
    }

    public static HttpRequest of(String url){
        return new HttpRequest(url);
    }

    public HttpRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequest setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getContentType() {
        return contentType;
    }
}
