package com.allaren.hairball.business.common;

/**
 * <p>API地址配置类</p>
 */
public class ApiConfig {

     /**
      * Returns the default URL unless the system property hairball.baseUrl is set (it points the
      * app at another server, e.g. http://127.0.0.1:8080/api-client/). It ends with a slash, so
      * relative paths can be appended directly.
      */
     public static String getBaseUrl() {
         String url = System.getProperty("hairball.baseUrl");
         if (url != null && url.length() > 0) {
             return url;
         }
         return defaultBaseUrl();
    }

    private static String defaultBaseUrl() {
        return "https://api.service.example/api-client/";
    }
}
