/*
 * Order flow for paying with a coupon: it adds coupon fields to the order request and accepts a
 * response only if it carries a non-empty order. It then reports success at once, with no further
 * payment step.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

public class CouponPayMethod extends OrderFlow {

    /**
     * Sent as pay_type, so setPayType should be called before the order request is built.
     */
    private String payType;

    public void setPayType(String payType) {
        this.payType = payType;
    }

    @Override
    protected Map<String, String> extraParams() {
        OrderModel order = currentOrder();
        return new ChainedMap<String, String>()
                .chain("ac", "coupon")
                .chain("use_money", String.valueOf(order.origin.money()))
                .chain("pay_type", payType)
                .chain("coupon_id", order.getCouponId());
    }

    @Override
    protected boolean isValidOrder(JSONObject result) {
        return new JSONLint().notEmpty("order").on(result);
    }

    @Override
    protected void submit(FragmentActivity host, JSONObject json, AlListener<PayStatus> listener) {
        // Code 0 with the status-success-details message goes straight to the listener.
        listener.onFinished(toResult(new AlResult<>(0, true,
                Res.string("m4399_ope_pay_status_success_details"))));
    }
}
