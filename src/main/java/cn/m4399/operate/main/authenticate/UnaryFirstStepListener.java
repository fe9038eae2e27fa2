/*
 * Receives the result of the single step of a UNARY dialog. Codes 50 and 54 close the dialog with
 * that code and message, 55 changes nothing, and any other code is toasted while the dialog stays
 * open.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ActivityExt;

class UnaryFirstStepListener implements OpeResultListener {
    /**
     * Used only to reach the dialog.
     */
    final UnaryClickListener clickListener;

    UnaryFirstStepListener(UnaryClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onResult(int resultCode, @Nullable String resultMsg) {
        Authenticator.logger.v("///=== UnaryDialog AuthStep firstStep: {0}, {1}", resultCode, resultMsg);
        if (resultCode == 50) {
            clickListener.dialog.finish(resultCode, resultMsg);
        } else if (resultCode == 54) {
            clickListener.dialog.finish(resultCode, resultMsg);
        } else if (resultCode != 55) {
            // Error message toast.
            ActivityExt.toast(resultMsg);
        }
    }
}
