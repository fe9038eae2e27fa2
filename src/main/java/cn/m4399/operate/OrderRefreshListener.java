/*
 * Runs after coupons have been requested for an amount. Unless the user picked a coupon by hand,
 * it sets the order's coupon to the id from getAvailableChannelId and passes it to the pay
 * callback with true. It then redraws the pay views and requests pay info for the same amount.
 * RefreshResultListener uses that result to pick the coupon tip.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class OrderRefreshListener implements AlListener<Void> {
    final Activity activity;
    final View view;
    final int money;
    final PayDispatch dispatch;
    final PayOrderPanel panel;

    OrderRefreshListener(PayOrderPanel panel, Activity owner, View container, PayDispatch pipeline, int money) {
        this.panel = panel;
        this.activity = owner;
        this.view = container;
        this.dispatch = pipeline;
        this.money = money;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        OrderModel order = panel.getOrder();
        if (order == null) {
            return;
        }
        if (!panel.couponChosenByUser) {
            String availableCouponId = PayDispatch.getInstance().getAvailableChannelId(order.getChannelId());
            order.setCouponId(availableCouponId);
            panel.payCallback.onResult(true, availableCouponId);
        }
        panel.refreshPayViews(activity, view);
        dispatch.getPayTracker().requestPayInfo(money, new RefreshResultListener(this));
    }
}
