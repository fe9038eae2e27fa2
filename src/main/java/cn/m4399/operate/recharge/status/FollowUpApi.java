/*
 * Sends the two follow-up requests made after a payment: one fetches follow-up content for the
 * current order and one claims a coupon by id. Both start from the user's uid parameters plus the
 * login state. The follow-up result is kept so callers can read it later, test whether it has
 * anything to show, or clear it.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class FollowUpApi {
    private static final String FOLLOW_UP_URL = "https://m.api.example/openapiv2/pay-followUp.html";
    private static final String COUPON_GET_URL = "https://m.api.example/openapiv2/gbcoupon-get.html";
    private RechargeStatus status;

    public void requestFollowUp(final AlListener<RechargeStatus> listener) {
        // The map from getUidParams is filled in place and then cast to ChainedMap for body, so it
        // must be that type at runtime.
        HashMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // VIP level and pay money are turned into strings by concatenation, since every body value
        // is sent as text.
        params.put("vip_level", PayDispatch.getInstance().getPayTracker().getPayDetail().level + "");
        params.put("money", PayDispatch.getInstance().getRechargeOrder().getPayMoney() + "");
        params.put("mark", PayDispatch.getInstance().getRechargeOrder().getMark());
        Request.post()
                .api(FOLLOW_UP_URL)
                .loggable(PayDispatch.LOGGER)
                .body((ChainedMap) params)
                .execute(RechargeStatus.class, new AlListener<RechargeStatus>() {
                    @Override
                    public void onFinished(AlResult<RechargeStatus> result) {
                        // Whatever data the result carries, even none, replaces the stored status
                        // before the listener runs, so the listener can already read it through
                        // getStatus.
                        status = result.data();
                        listener.onFinished(result);
                    }
                });
    }

    /**
     * The raw JSON reply goes straight to the caller's listener and is not stored.
     */
    public void requestCoupon(String id, AlListener<JSONModel> listener) {
        HashMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cid", id);
        Request.post()
                .api(COUPON_GET_URL)
                .loggable(PayDispatch.LOGGER)
                .body((ChainedMap) params)
                .execute(JSONModel.class, listener);
    }

    public RechargeStatus getStatus() {
        return status;
    }

    public void clearStatus() {
        this.status = null;
    }

    /**
     * True only when a response was stored and its needsDisplay finds something to show.
     */
    public boolean hasValidStatus() {
        return null != status && status.needsDisplay();
    }
}
