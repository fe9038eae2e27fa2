/*
 * Receives the carrier SDK's login-page token result and logs it. It then hands the result to a
 * CuLoginResultTask, which runs on the activity's UI thread. The manager, page callback and
 * listener kept here are what that task reads to exchange the token or report the failure.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class CuLoginCallback implements AlListener<String> {
    final CuLoginManager manager;
    final LoginListener listener;
    final ResultCallback2 callback;
    final Activity activity;

    CuLoginCallback(CuLoginManager manager, Activity activity, ResultCallback2 callback,
                    LoginListener listener) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        AlLog.d("====== 3.3 Login-Cu callback: %s", result.success());
        AlLog.v("****** 3.3 Login-Cu callback: %s", result);
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it to the UI thread's queue.
        activity.runOnUiThread(new CuLoginResultTask(this, result));
    }
}
