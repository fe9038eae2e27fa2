/*
 * Handles the multiple accounts case of a quick login by showing a QuickAuthDialog of the phone's
 * accounts; its cancel listener receives this object, which is why owner and activity are fields
 * it can reach.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.OneKeyLoginData;

import java.util.List;

/**
 * Lets the user choose among the accounts of the phone number; cancelling the choice ends the
 * login as cancelled.
 */
class LoginCancelStatus implements LoginListener {
    final QuickLoginFlow owner;
    final Activity activity;

    LoginCancelStatus(QuickLoginFlow owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onMultipleAccounts(String phone, List<OneKeyLoginData> logins) {
        QuickAuthDialog dialog = new QuickAuthDialog(activity, phone, logins);
        dialog.setOnCancelListener(new CancelListener(this));
        dialog.show();
    }
}
