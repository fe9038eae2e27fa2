/*
 * Close-button handler. It reports login error 606 with an empty message, dismisses the activation
 * dialog, and then ends the manager's flow as a failure.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.account.AccountApi;

class ActivationDismissListener implements View.OnClickListener {
    final ActivationDialog dialog;

    ActivationDismissListener(ActivationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AccountApi.handleLoginError(dialog.manager.activity, 606, "");
        dialog.dismiss();
        dialog.manager.finish(false);
    }
}
