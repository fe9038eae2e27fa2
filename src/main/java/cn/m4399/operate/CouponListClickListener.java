/*
 * Opens the coupon list dialog when the receive-coupon tip is tapped, and keeps it on the panel so
 * that only one is open at a time. When the dialog closes, the attached listener asks the panel to
 * request coupons again and redraw its pay views.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.coupon.CouponListDialog;

class CouponListClickListener implements View.OnClickListener {
    final PayOrderPanel panel;
    final Activity activity;
    final View view;

    CouponListClickListener(PayOrderPanel panel, Activity activity, View view) {
        this.panel = panel;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // A new dialog replaces the panel's stored one only when none exists yet or the old one is
        // no longer showing, so repeated taps while it is open do nothing.
        if (panel.listDialog == null || !panel.listDialog.isShowing()) {
            panel.listDialog = new CouponListDialog(activity,
                    SdkProvider.getInstance().getConfig().coupon.moreEnterUrl, true,
                    PayDispatch.getInstance().getPayTracker().getPayOrder().delayed.id, false);
            panel.listDialog.show();
            panel.listDialog.setOnDismissListener(new CouponListDismissListener(this));
            EventReporter.report(107);
        }
    }
}
