// Stand-in for com.alipay.sdk.app.PayTask of the Alipay SDK (not served by the registries here): billing. No
// Alipay user pays here, so payV2 answers as a payment the user left unpaid: resultStatus "6001" (cancelled).
// Only test code (in this package) may set paidForTests, and then payV2 answers paid: resultStatus "9000" with
// the order's out_trade_no and total_amount.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PayTask {
    /** Test code only. */
    static volatile boolean paidForTests;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** orderInfo: the signed order string (key=value pairs joined by "&", values URL-encoded). */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (!paidForTests) {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
            return result;
        }
        try {
            JSONObject order = new JSONObject(orderParam(orderInfo, "biz_content"));
            JSONObject response = new JSONObject()
                    .put("code", "10000")
                    .put("msg", "Success")
                    .put("app_id", orderParam(orderInfo, "app_id"))
                    .put("out_trade_no", order.optString("out_trade_no"))
                    .put("trade_no", UUID.randomUUID().toString().replace("-", ""))
                    .put("total_amount", order.optString("total_amount"));
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
        } catch (JSONException e) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单信息错误");
            result.put("result", "");
        }
        return result;
    }

    private static String orderParam(String orderInfo, String key) {
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return "";
    }
}
