/*
 * Fetches payment tips for the current recharge and formats them for display. fetch posts the
 * recharge order's channel id and a clamped recharge status, stores the parsed reply in tips and
 * passes it on. getDetail and getTipsText read that stored reply; clear and each new fetch empty
 * it, so both return null until a fetch succeeds.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayTipsManager {

    private static final String PAY_TIPS_URL = "https://m.payapi.example/openapiv2/pay-tips.html";
    private PayTipsModel tips;

    public void fetch(final AlListener<PayTipsModel> listener) {
        // Cleared first so that tips from an earlier fetch are not read while this request is
        // pending or after it fails.
        tips = null;

        PayDispatch PD = PayDispatch.getInstance();
        int status = PD.getRechargeStatus().code;
        // Status codes 4 to 10 are sent as 3, e.g. 7 becomes 3; codes of 3 and below, or 11 and
        // above, go unchanged.
        if (status > 3 && status < 11) {
            status = 3;
        }
        Request.post()
                .api(PAY_TIPS_URL)
                .loggable(PayDispatch.LOGGER)
                .body("channel_id", PD.getRechargeOrder().getChannelId())
                .body("status", String.valueOf(status))
                .execute(PayTipsModel.class, new AlListener<PayTipsModel>() {
                    @Override
                    public void onFinished(AlResult<PayTipsModel> result) {
                        if (result.success()) {
                            tips = result.data();
                            // The success result is rebuilt with AlResult.OK and the stored model.
                            listener.onFinished(new AlResult<>(AlResult.OK, tips));
                        } else {
                            listener.onFinished(result);
                        }
                    }
                });
    }

    public void clear() {
        this.tips = null;
    }

    public String getDetail() {
        return null != tips && !TextUtils.isEmpty(tips.detail) ? tips.detail : null;
    }

    public String getTipsText() {
        if (null != tips && null != tips.tipsArray) {
            StringBuilder tipsBuilder = new StringBuilder();
            JSONArray arr = tips.tipsArray;
            int len = arr.length();
            // A single tip is returned as it is. Several tips are numbered and joined with <br>,
            // e.g. a and b give 1、a<br>2、b, and an empty array gives an empty string.
            if (len == 1) {
                return arr.optString(0);
            } else {
                for (int i = 0; i < len; i++) {
                    if (i != 0) {
                        tipsBuilder.append("<br>");
                    }
                    tipsBuilder.append(i + 1).append("、").append(arr.optString(i));
                }
                return tipsBuilder.toString();
            }
        }
        return null;
    }

    /**
     * A reply counts as successful only when JSONLint finds result non-empty; parse keeps detail
     * and the tips array, which is null when absent.
     */
    public static class PayTipsModel implements ResponseModel {
        String detail;
        JSONArray tipsArray;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JSONLint().notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            detail = json.optString("detail");
            tipsArray = json.optJSONArray("tips");
        }

        @NonNull
        @Override
        public String toString() {
            return "UiModel{" +
                    "detail='" + detail + '\'' +
                    ", tips=" + tipsArray +
                    '}';
        }
    }
}
