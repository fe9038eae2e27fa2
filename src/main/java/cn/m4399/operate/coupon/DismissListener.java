/*
 * Positive-button handler for the claim result dialog; clicking only dismisses that dialog.
 */
package cn.m4399.operate.coupon;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ReceiveCallback callback;

    DismissListener(ReceiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
