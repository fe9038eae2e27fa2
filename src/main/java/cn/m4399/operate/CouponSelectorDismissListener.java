/*
 * Runs when the coupon selector closes. It asks the panel to request coupons again for the order's
 * original amount and then redraw, through OrderRefreshListener.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CouponSelectorDismissListener implements AlListener<Void> {
    final CouponSelectorClickListener clickListener;

    CouponSelectorDismissListener(CouponSelectorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        clickListener.panel.requestDiscountAndRefresh(clickListener.activity, clickListener.view);
    }
}
