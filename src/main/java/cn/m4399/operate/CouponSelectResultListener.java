/*
 * Receives the coupon id picked in the selector dialog and compares it with the id held when the
 * dialog opened. Only a different id is written to the order, flags the choice as manual, goes to
 * the panel's pay callback with false, and triggers a redraw. TextUtils.equals treats two nulls as
 * equal, so an unchanged empty selection does nothing.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CouponSelectResultListener implements AlListener<String> {
    final String couponId;
    final OrderModel order;
    final CouponSelectorClickListener clickListener;

    CouponSelectResultListener(CouponSelectorClickListener clickListener, String couponId,
                               OrderModel order) {
        this.clickListener = clickListener;
        this.couponId = couponId;
        this.order = order;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        String selected = result.data();
        if (!TextUtils.equals(selected, couponId)) {
            EventReporter.report(53);
            order.setCouponId(selected);
            // Setting this flag stops OrderRefreshListener from later replacing the picked coupon
            // with the available one.
            clickListener.panel.couponChosenByUser = true;
            clickListener.panel.payCallback.onResult(false, selected);
            clickListener.panel.refreshPayViews(clickListener.activity, clickListener.view);
            // Hide the auto-selected coupon tip.
            if (!clickListener.panel.couponTipVisible) {
                clickListener.panel.setCouponTipVisibility(clickListener.view, View.GONE);
            }
        }
    }
}
