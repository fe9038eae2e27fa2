/*
 * Opens the coupon list on the UI thread for CouponSelectorJsInterface.couponObtain, passing the
 * page's argument through as the list dialog's cookie.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.provider.SdkProvider;

class CouponListLauncher implements Runnable {
    final CouponSelectorDialog.CouponSelectorJsInterface jsInterface;
    final String json;

    CouponListLauncher(CouponSelectorDialog.CouponSelectorJsInterface jsInterface, String json) {
        this.jsInterface = jsInterface;
        this.json = json;
    }

    @Override
    public void run() {
        CouponListDialog dialog = new CouponListDialog(jsInterface.activity,
                SdkProvider.getInstance().getConfig().coupon.moreEnterUrl, false, json, true);
        dialog.show();
        // Set after show(); when the list closes, the listener refreshes the selector page.
        dialog.setOnDismissListener(new RefreshOnDismissListener(this));
    }
}
