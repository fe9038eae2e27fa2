/*
 * Opens the full-screen phone-binding dialog when the coupon dialog's confirm button is tapped. It
 * builds that dialog from the coupon dialog's owner activity and url, and attaches a dismiss
 * listener that can report back to the coupon dialog.
 */
package cn.m4399.operate.extension.index;

import android.view.View;

import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;

/**
 * Defines the listener for clicking verify button.
 */
class BindPhoneClickListener implements View.OnClickListener {
    final CouponVerifyDialog dialog;

    BindPhoneClickListener(CouponVerifyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // 限制2秒
        if (System.currentTimeMillis() - dialog.lastClickTime < 2000) {
            return;
        }
        // The timestamp is taken only for accepted clicks and is kept on the dialog. With a click
        // at 0 ms, a click at 1500 ms is dropped and one at 2100 ms goes through.
        dialog.lastClickTime = System.currentTimeMillis();

        BindPhoneFullScreenDialog bindPhoneDialog = new BindPhoneFullScreenDialog(dialog.getOwnerActivity(),
                dialog.url);
        bindPhoneDialog.setOnDismissListener(new BindPhoneDismissListener(this, bindPhoneDialog));
        bindPhoneDialog.show();
    }
}
