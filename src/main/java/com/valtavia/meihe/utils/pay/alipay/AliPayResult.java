/*
 * Copies the three fields of a raw Alipay result map into final strings. A null map or a missing
 * key becomes an empty string, so callers can compare resultStatus with "9000" without null
 * checks.
 */
package com.valtavia.meihe.utils.pay.alipay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 的结果；resultStatus "9000" 为支付成功
 */
public class AliPayResult {
    private final String resultStatus, result, memo;

    public AliPayResult(Map<String, String> rawResult) {
        resultStatus = valueOf(rawResult, "resultStatus");
        result = valueOf(rawResult, "result");
        memo = valueOf(rawResult, "memo");
    }

    private static String valueOf(Map<String, String> rawResult, String key) {
        String value = rawResult == null ? null : rawResult.get(key);
        return value == null ? "" : value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
