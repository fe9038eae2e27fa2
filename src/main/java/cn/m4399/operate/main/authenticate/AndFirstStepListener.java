/*
 * Receives the first-step result of a two-step (AND) authentication dialog. Code 50 starts the
 * second step, with a listener chained back to this one. Code 54 closes the dialog with that code,
 * 55 is ignored, and any other code is shown as a toast.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ActivityExt;

class AndFirstStepListener implements OpeResultListener {
    /**
     * The click listener is kept to reach the dialog, its config and the primary button's second
     * link.
     */
    final AndMainClickListener mainListener;

    AndFirstStepListener(AndMainClickListener mainClickListener) {
        this.mainListener = mainClickListener;
    }

    @Override
    public void onResult(int resultCode, @Nullable String resultMsg) {
        Authenticator.logger.v("///=== AndDialog AuthStep useFirstStep: {0}, {1}", resultCode, resultMsg);
        if (resultCode == 50) {
            // First step passed, continue with the second step.
            mainListener.dialog.runSecondStep(
                    mainListener.dialog.config.primaryBtn.secondLink, new AndSecondStepListener(this));
        } else if (resultCode == 54) {
            mainListener.dialog.finish(54, resultMsg);
        } else if (resultCode != 55) {
            // Error message toast.
            ActivityExt.toast(resultMsg);
        }
    }
}
