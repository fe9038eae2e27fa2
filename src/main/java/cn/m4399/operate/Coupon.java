package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * A coupon of the user, as listed for the current order.
 */
public class Coupon {
    public String id;
    public String name;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public String iconTitle;
    public int iconType;
    private boolean usable;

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
        return isUsable() && money >= minRecharge && quota >= money;
    }

    /**
     * Gives the mark the order is created with when it uses this coupon. The coupon itself is
     * locked by the server when the order is created with it (coupon_id, jelock).
     */
    public void requestMark(String mark, int assign, AlListener<String> listener) {
        PayDispatch.LOGGER.v("Coupon {0} for order {1}, assign {2}", id, mark, assign);
        listener.onFinished(new AlResult<>(AlResult.OK, mark));
    }

    /**
     * The order with this coupon was not paid; the coupon stays with the user.
     */
    public void unlock(String mark, int payMoney, int status) {
        PayDispatch.LOGGER.v("Coupon {0} released by order {1}: {2}, {3}", id, mark, payMoney, status);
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
