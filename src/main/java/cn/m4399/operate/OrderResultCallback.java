/*
 * Handles the server's order-creation reply: on success it stores the payment id, saves the order
 * to history and hands the JSON to the channel's submit; on failure it ends the flow through
 * finish.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

final class OrderResultCallback implements AlListener<JSONModel> {
    final OrderStepCallback step;

    OrderResultCallback(OrderStepCallback step) {
        this.step = step;
    }

    @Override
    public void onFinished(AlResult<JSONModel> result) {
        if (result.success()) {
            final JSONObject orderJson = result.data().json();

            // Payment order id: "order", falling back to "ordernum".
            String paymentOrderId = orderJson.optString("order");
            // An empty "order" value falls back to "ordernum"; e.g. a reply holding only ordernum
            // A1 yields pay id A1.
            if (TextUtils.isEmpty(paymentOrderId)) {
                paymentOrderId = orderJson.optString(OrderFlow.ORDER_NUM_KEY);
            }
            step.order.setPayId(paymentOrderId);

            // The order is saved before submitting, so history holds it while the channel payment
            // runs.
            step.flow.orderHistory().saveOrder(step.order);

            // Submit the payment.
            step.flow.submit(step.activity, orderJson, new DeliveryCallback(this));
        } else {
            step.flow.finish(result, step.listener);
        }
    }
}
