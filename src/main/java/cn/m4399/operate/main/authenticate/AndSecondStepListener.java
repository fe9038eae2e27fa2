/*
 * Handles the second-step result of the AND dialog. Codes 50 and 54 both close the dialog and pass
 * the code and message on. Code 55 does nothing, and any other code is shown as a toast without
 * closing the dialog.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ActivityExt;

class AndSecondStepListener implements OpeResultListener {
    /**
     * This field exists only to reach the dialog through firstListener.mainListener.dialog.
     */
    final AndFirstStepListener firstListener;

    AndSecondStepListener(AndFirstStepListener createStepListener) {
        this.firstListener = createStepListener;
    }

    @Override
    public void onResult(int resultCode, @Nullable String resultMsg) {
        Authenticator.logger.v("///=== AndDialog AuthStep useSecondStep: {0}, {1}", resultCode, resultMsg);
        if (resultCode == 50) {
            firstListener.mainListener.dialog.finish(resultCode, resultMsg);
        } else if (resultCode == 54) {
            firstListener.mainListener.dialog.finish(resultCode, resultMsg);
        } else if (resultCode != 55) {
            // Error message toast.
            ActivityExt.toast(resultMsg);
        }
    }
}
