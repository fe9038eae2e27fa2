/*
 * Watches for the phone-binding dialog to close. When its resultCode is 1 or 2, it reports
 * AlResult.OK to the coupon dialog's listener and then closes the coupon dialog. Any other code
 * leaves the coupon dialog open.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.support.AlResult;

class BindPhoneDismissListener implements DialogInterface.OnDismissListener {
    final BindPhoneClickListener clickListener;
    final BindPhoneFullScreenDialog dialog;

    BindPhoneDismissListener(BindPhoneClickListener clickListener, BindPhoneFullScreenDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // 绑定成功后则认为该抵用券验证成功。
        if (this.dialog.resultCode == 1
                || this.dialog.resultCode == 2) {
            // The code is read from the stored binding dialog, not from the DialogInterface
            // argument. The listener is notified before the coupon dialog's dismiss removes its
            // user observer.
            clickListener.dialog.listener.onFinished(AlResult.OK);
            clickListener.dialog.dismiss();
        }
    }
}
