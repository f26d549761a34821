package com.allaren.hairball.business.common;

/**
 * <p>API地址配置类</p>
 */
public class ApiConfig {

     /**
      * Always returns the default URL. It ends with a slash, so relative paths can be appended
      * directly.
      */
     public static String getBaseUrl() {
         return defaultBaseUrl();
    }

    private static String defaultBaseUrl() {
        return "https://api.service.example/api-client/";
    }
}
