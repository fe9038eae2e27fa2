/*
 * Completes a request started by RequestTask. It first closes the progress dialog, then either
 * toasts the message for code 184 or turns the code into a face-verify status name and passes it
 * to ucji.fVStatusHandle.
 */
package cn.m4399.operate.extension.index;

import android.app.Dialog;

import cn.m4399.operate.StateCallback;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.support.ActivityExt;

class RequestResultListener implements StateCallback {
    final RequestTask task;
    final Dialog dialog;

    RequestResultListener(RequestTask task, Dialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onResult(int code, String message, String response) {
        dialog.dismiss();
        if (code == 184) {
            // Show message.
            ActivityExt.toast(message);
            return;
        }

        String status;
        // 200 becomes success and 201 becomes limit. Any other code, for example 500, becomes
        // fail.
        if (code == 200) {
            status = FVStatusProvider.Key.success.name();
        } else if (code == 201) {
            status = FVStatusProvider.Key.limit.name();
        } else {
            status = FVStatusProvider.Key.fail.name();
        }
        task.ucji.fVStatusHandle(status);
    }
}
