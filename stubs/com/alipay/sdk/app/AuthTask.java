package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's AuthTask (com.alipay.sdk.app.AuthTask), which is not served on
 * Maven Central. It never authorises: every call answers resultStatus "4000" (failed) with no
 * auth code, so the withdrawal path stays unpaid.
 */
public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付宝授权不可用");
        result.put("result", "");
        return result;
    }
}
