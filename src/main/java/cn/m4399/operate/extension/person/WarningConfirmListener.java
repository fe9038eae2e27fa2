/*
 * Confirm action of the password-change warning: it closes the warning, re-enables the floating
 * entry through AccountApi, and sends the WindowHelper close-all broadcast from the password
 * dialog's owner activity.
 */
package cn.m4399.operate.extension.person;

import android.content.DialogInterface;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.WindowHelper;

class WarningConfirmListener implements DialogInterface.OnClickListener {
    final PasswordWarningInterceptor interceptor;

    WarningConfirmListener(PasswordWarningInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        AccountApi.setFloatingEnabled(true);

        WindowHelper.broadcastCloseAll(interceptor.pageClient.dialog.getOwnerActivity());
    }
}
