/*
 * Runnable that OperateFacade.loginAlternate posts to the UI thread. It calls
 * AccountApi.loginQuick with the value 20 and an OpenLoginResultCallback that forwards the result
 * to this runnable's listener.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.AccountApi;

class OpenLoginRunnable implements Runnable {
    final Activity activity;
    final OperateCenter.OnLoginFinishedListener onLoginFinishedListener;

    OpenLoginRunnable(Activity activity, OperateCenter.OnLoginFinishedListener onLoginFinishedListener) {
        this.activity = activity;
        this.onLoginFinishedListener = onLoginFinishedListener;
    }

    @Override
    public void run() {
        AccountApi.loginQuick(activity, 20,
                new OpenLoginResultCallback(this));
    }
}
