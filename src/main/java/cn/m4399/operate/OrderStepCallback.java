/*
 * Carries the flow, order, activity and listener of one pay call through the steps, and handles
 * the order-mark result: success stores the mark and starts order creation, failure ends the flow.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

final class OrderStepCallback implements AlListener<String> {
    final AlListener listener;
    final FragmentActivity activity;
    final OrderFlow flow;
    final OrderModel order;

    OrderStepCallback(
            OrderFlow flow, OrderModel order, FragmentActivity activity,
            AlListener listener
    ) {
        this.flow = flow;
        this.order = order;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        if (result.success()) {
            // The mark must be set before requestPay, which passes this order to createOrder.
            order.setMark(result.data());
            // 2. Create the order.
            flow.requestPay(activity, order, new OrderResultCallback(this));
        } else {
            flow.finish(result, listener);
        }
    }
}
