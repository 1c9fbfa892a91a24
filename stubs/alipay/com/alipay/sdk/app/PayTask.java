package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment task. The billing service is not rebuilt: every payment
 * answers "not completed" (resultStatus 6001).
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>(4);
        result.put("resultStatus", "6001");
        result.put("memo", "支付未完成");
        return result;
    }
}
