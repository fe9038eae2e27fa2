/*
 * A coupon parsed from a coupon-list entry, with two server calls that tie it to an order.
 * requestMark locks it to an order and returns the mark to use, and unlock releases it when the
 * order goes unpaid. Both build their body through request, from the user's uid params, state,
 * money, coupon id and order mark.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * A coupon of the user, as listed for the current order.
 */
public class Coupon {
    // Beside the coupon list (CouponList); no URL for these was in the tree.
    private static final String COUPON_MARK_URL = "https://api.example/openapiv2/pay-couponMark.html";
    private static final String COUPON_UNLOCK_URL = "https://api.example/openapiv2/pay-couponUnlock.html";

    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public String iconTitle;
    public int iconType;
    private boolean usable;

    /**
     * optString and optInt give "" and 0 for missing fields. useable defaults to 1, so only a
     * present value other than 1 makes the coupon unusable.
     */
    public void fill(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        quota = json.optInt("quota");
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time");
        iconTitle = json.optString("icon_title");
        iconType = json.optInt("icon_type");
        usable = json.optInt("useable", 1) == 1;
    }

    public boolean isUsable() {
        return usable;
    }

    /**
     * Whether the coupon alone pays the whole order of the given money.
     */
    public boolean isApplicableTo(int money) {
        // With money 10 and minRecharge 5, the coupon applies when quota is 10 or more but not
        // when quota is 8. The same coupon with quota 10 also fails for money 4, which is below
        // its minimum.
        return isUsable() && money >= minRecharge && quota >= money;
    }

    /**
     * Gives the mark the order is created with when it uses this coupon, from the server, which
     * locks the coupon to that order. A refusal ends the order as failed (3) with its message.
     */
    public void requestMark(String mark, int assign, final AlListener<String> listener) {
        PayDispatch.LOGGER.v("Coupon {0} for order {1}, assign {2}", id, mark, assign);
        request(COUPON_MARK_URL, mark, assign).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Both transport success and code 200 are needed. A missing mark field gives an
                // empty mark.
                listener.onFinished(result.success() && result.code() == 200
                        ? new AlResult<>(AlResult.OK, result.data().json().optString("mark"))
                        : new AlResult<String>(AlResult.FAILED, false, result.message()));
            }
        });
    }

    /**
     * The order with this coupon was not paid; the server gives the coupon back to the user.
     */
    public void unlock(String mark, int payMoney, int status) {
        PayDispatch.LOGGER.v("Coupon {0} released by order {1}: {2}, {3}", id, mark, payMoney, status);
        // commit() sends without a listener, so the outcome of the release is not reported back.
        request(COUPON_UNLOCK_URL, mark, payMoney).body("status", String.valueOf(status)).commit();
    }

    /** A request beside the coupon list's, with its params, for this coupon and order. */
    private Request request(String api, String mark, int money) {
        // The uid params map is filled in place with this coupon's fields and the order's fields.
        Map<String, String> param = SdkProvider.getInstance().getUidParams();
        param.put("state", SdkProvider.getInstance().getUser().state);
        param.put("money", String.valueOf(money));
        param.put("coupon_id", id);
        param.put("mark", mark);
        return Request.post().api(api).loggable(PayDispatch.LOGGER).body(param);
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", quota=" + quota +
                ", minRecharge=" + minRecharge +
                ", expireTime='" + expireTime + '\'' +
                ", usable=" + usable +
                '}';
    }
}
