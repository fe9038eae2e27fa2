/*
 * When the coupon list dialog closes, asks the panel to request coupons again for the order's
 * original amount, so that the pay views are rebuilt.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class CouponListDismissListener implements DialogInterface.OnDismissListener {
    final CouponListClickListener clickListener;

    CouponListDismissListener(CouponListClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        clickListener.panel.requestDiscountAndRefresh(clickListener.activity, clickListener.view);
    }
}
