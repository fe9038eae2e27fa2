/*
 * Runnable that OperateFacade.login posts to the UI thread. It calls AccountApi.login with the
 * value 10 and a LoginResultCallback that reads this runnable's listener back.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountApi;

class LoginRunnable implements Runnable {
    final Activity activity;
    final OperateCenter.OnLoginFinishedListener onLoginFinishedListener;

    LoginRunnable(Activity activity, OperateCenter.OnLoginFinishedListener onLoginFinishedListener) {
        this.activity = activity;
        this.onLoginFinishedListener = onLoginFinishedListener;
    }

    @Override
    public void run() {
        AccountApi.login(activity, 10, new LoginResultCallback(this));
    }
}
