/*
 * Handles the pay info result that follows a coupon refresh and picks the coupon tip without
 * reading the result's data. The tip is hidden in inMtState. It is set to the receive-coupon tip
 * when a pay url exists, or to the auto-selected tip if the coupon was not picked by hand.
 * Otherwise it is hidden. The method returns early when the panel has no order or channel.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class RefreshResultListener implements AlListener<PayStatusModel> {
    final OrderRefreshListener refreshListener;

    RefreshResultListener(OrderRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public void onFinished(AlResult<PayStatusModel> result) {
        if (refreshListener.panel.getOrder() == null
                || refreshListener.panel.getOrder().getChannel() == null) {
            return;
        }
        if (refreshListener.panel.getOrder().getChannel().inMtState) {
            refreshListener.panel.setCouponTipVisibility(refreshListener.view, View.GONE);
        } else if (refreshListener.dispatch.getPayTracker().hasPayUrl()) {
            refreshListener.panel.showCouponReceiveTip(refreshListener.activity, refreshListener.view);
        } else if (!refreshListener.panel.couponChosenByUser) {
            refreshListener.panel.showAutoSelectedTip(refreshListener.view);
        } else {
            // Hide the coupon tip.
            refreshListener.panel.setCouponTipVisibility(refreshListener.view, View.GONE);
        }
    }
}
