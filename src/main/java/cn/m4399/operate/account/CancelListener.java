/*
 * Turns cancellation of the login page into a failed OAuth result with code 18 and a
 * user-cancelled message. The result is delivered through the presenter of the status's owner.
 */
package cn.m4399.operate.account;

import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class CancelListener implements DialogInterface.OnCancelListener {
    final LoginCancelStatus status;

    CancelListener(LoginCancelStatus status) {
        this.status = status;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        status.owner.presenter().onOauthResult(new AlResult<OauthModel>(18,
                false, Res.string("m4399_ope_account_login_user_cancelled")));
    }
}
