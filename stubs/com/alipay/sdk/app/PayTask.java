// Stand-in for Alipay's PayTask. No payment service is reachable: payV2 answers as if the user cancelled
// (resultStatus "6001", an empty result and a memo saying the payment did not go through). Only a test's own call to setResultStatusForTests may make
// it answer something else, e.g. "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String sResultStatus = "6001";
    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** For tests only: the resultStatus every later payV2 answers with ("6001" unless set). */
    public static void setResultStatusForTests(String resultStatus) {
        sResultStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", sResultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(sResultStatus) ? "" : "支付未完成，订单未支付");
        return result;
    }
}
