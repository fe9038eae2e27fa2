/*
 * Opens the coupon selector for the current order. The coupon id read at open time goes to the
 * dialog and to the result listener that later compares against it. A dismissal listener requests
 * coupons again afterwards. Taps are ignored when there is no order or while the panel's selector
 * is still showing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;

class CouponSelectorClickListener implements View.OnClickListener {
    final Activity activity;
    final View view;
    final PayOrderPanel panel;

    CouponSelectorClickListener(PayOrderPanel panel, Activity activity, View view) {
        this.panel = panel;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        OrderModel order = panel.getOrder();
        if (order == null) {
            return;
        }
        if (panel.selectorDialog == null || !panel.selectorDialog.isShowing()) {
            EventReporter.report(51);
            String curId = order.getCouponId();
            panel.selectorDialog = new CouponSelectorDialog(activity, curId, panel.couponChosenByUser,
                    new CouponSelectResultListener(this, curId, order),
                    new CouponSelectorDismissListener(this));
            panel.selectorDialog.show();
        }
    }
}
