/*
 * Lists the request verbs that HttpRequester maps onto HttpURLConnection; a null method is treated
 * as GET.
 */
package com.allaren.download;

public enum HttpMethod {
    GET,
    POST
}
