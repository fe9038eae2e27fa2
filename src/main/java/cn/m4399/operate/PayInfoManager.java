/*
 * Requests pay info for an amount and keeps the last successful response, along with its tips and
 * VIP status, in fields that the getters return. The body is the user's uid params plus the user's
 * state and the amount. On success the three fields are replaced before the listener runs, so the
 * listener can already read them. On failure the listener gets a BAD result and the fields keep
 * their earlier values.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

public class PayInfoManager {
    private static final String PAY_INFO_URL = "https://m.openapi.example/openapiv2/pay-info.html";

    // The full pay info from open api.
    PayStatusModel payData;

    PayStatusModel.VipStatus payDetail;

    PayStatusModel.PayTips payOrder;

    public PayStatusModel getPayData() {
        return payData;
    }

    public PayStatusModel.VipStatus getPayDetail() {
        return payDetail;
    }

    public PayStatusModel.PayTips getPayOrder() {
        return payOrder;
    }

    public boolean hasPayUrl() {
        // True only after a successful request whose tips carry a non-empty delayed name.
        return payOrder != null && !TextUtils.isEmpty(payOrder.delayed.name);
    }

    public void requestPayInfo(int amount, final AlListener<PayStatusModel> listener) {
        final HashMap<String, String> params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // The amount is sent as decimal text, e.g. 600 becomes "600".
        params.put("money", String.valueOf(amount));

        Request.post()
                .api(PAY_INFO_URL)
                .loggable(PayDispatch.LOGGER)
                .body(params)
                .execute(PayStatusModel.class, new AlListener<PayStatusModel>() {
                    @Override
                    public void onFinished(AlResult<PayStatusModel> pi) {
                        if (pi.success()) {
                            // All three fields are set from the same response so that they stay
                            // consistent with one another.
                            payData = pi.data();
                            payOrder = pi.data().tips;
                            payDetail = pi.data().vipStatus;
                            listener.onFinished(pi);
                        } else {
                            // The failure result carries no data and replaces whatever code and
                            // message the request produced.
                            listener.onFinished(new AlResult<PayStatusModel>(AlResult.BAD));
                        }
                    }
                });
    }
}
