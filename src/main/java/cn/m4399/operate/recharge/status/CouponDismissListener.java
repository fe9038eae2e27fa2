/*
 * Closes the dialog whose button was clicked. The result listener passed to the constructor is
 * kept in a field, but a click only dismisses the dialog.
 */
package cn.m4399.operate.recharge.status;

import android.content.DialogInterface;

// 点击按钮后关闭对话框
class CouponDismissListener implements DialogInterface.OnClickListener {
    final CouponUseResultListener listener;

    CouponDismissListener(CouponUseResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
