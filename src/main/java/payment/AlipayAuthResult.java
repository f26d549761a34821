/*
 * Parses the map returned by an Alipay authorization call into separate fields. The three
 * top-level values are copied unchanged. The "result" string is then split on '&', and each
 * key=value pair is matched against three known keys. A null map, or an empty result, stops
 * parsing early, so any field not yet reached stays null. The getters only return what the
 * constructor set.
 */
package payment;

import android.text.TextUtils;

import java.util.Map;

/**
 * Reads the map returned by Alipay's AuthTask.authV2: "resultStatus", "memo" and "result"; the
 * "result" string holds key=value pairs joined by '&' (result_code, auth_code, alipay_open_id, user_id).
 */
public class AlipayAuthResult {

    private String resultStatus;
    private String memo;
    private String result;
    private String resultCode;
    private String authCode;
    private String alipayOpenId;

    /**
     * @param removeBrackets strips the quotes or braces that wrap each value of "result"
     */
    public AlipayAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        // A null map leaves every field, including resultStatus and memo, null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
        result = rawResult.get("result");
        // TextUtils.isEmpty is true for both null and "", so a missing result still keeps the
        // status and memo read above.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        for (String pair : result.split("&")) {
            // Splitting at the first '=' keeps any later '=' inside the value. An index of -1 (no
            // '=', as in "flag") or 0 (empty key, as in "=x") skips the pair.
            int index = pair.indexOf('=');
            if (index <= 0) {
                continue;
            }
            String key = pair.substring(0, index);
            String value = pair.substring(index + 1);
            if (removeBrackets) {
                value = removeBrackets(value);
            }
            // Keys other than these three are dropped. A repeated key keeps its last value.
            if ("result_code".equals(key)) {
                resultCode = value;
            } else if ("auth_code".equals(key)) {
                authCode = value;
            } else if ("alipay_open_id".equals(key)) {
                alipayOpenId = value;
            }
        }
    }

    private static String removeBrackets(String value) {
        // Only a matching outer pair is removed, so "abc" in quotes becomes abc and {x} becomes x.
        // The length check keeps a lone quote, which both starts and ends with '"', unchanged.
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("{") && value.endsWith("}"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAlipayOpenId() {
        return alipayOpenId;
    }
}
