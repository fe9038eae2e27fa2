/*
 * When the coupon list closes, tells the selector page to refresh and then notifies the selector's
 * refresh listener, reaching both through the launcher's bridge.
 */
package cn.m4399.operate.recharge.coupon;

import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;

class RefreshOnDismissListener implements DialogInterface.OnDismissListener {
    final CouponListLauncher launcher;

    RefreshOnDismissListener(CouponListLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (launcher.jsInterface.alWebView != null) {
            // Calls the same page method the selector's navigation refresh button uses.
            launcher.jsInterface.alWebView.invokeJsMethod("opeApi.onRefresh");
        }

        if (launcher.jsInterface.refreshListener != null) {
            launcher.jsInterface.refreshListener.onFinished(AlResult.OK);
        }
    }
}
