/*
 * Receives the payment result for a face-verification order and closes the progress dialog. It
 * maps the result code to a status key, requests that status and hands the answer to
 * FvPayResultListener, which shows the FV dialog again. The fields carry the handler's context
 * across these asynchronous steps.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.NarrativeConfig;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;

class FvPayCallback implements StateCallback {
    final FvActionHandler owner;
    final Dialog progress;
    final DialogInterface dialog;
    final Activity activity;
    final NarrativeConfig narrative;
    final AlListener listener;

    FvPayCallback(FvActionHandler owner, Dialog progress, DialogInterface dialog, Activity activity,
                  NarrativeConfig narrative, AlListener<Void> listener) {
        this.owner = owner;
        this.progress = progress;
        this.dialog = dialog;
        this.activity = activity;
        this.narrative = narrative;
        this.listener = listener;
    }

    @Override
    public void onResult(int result, String msg, String content) {
        progress.dismiss();

        // Code 184 ends the flow with a toast: no status request, no new dialog, and the listener
        // is not called.
        if (result == 184) {
            ActivityExt.toast(msg);
            return;
        }

        // Once payment has obtained a result, it will request the status of FV.
        String key = (result == 200) ? FVStatusProvider.Key.success.name() :
                (result == 201) ? FVStatusProvider.Key.limit.name()
                        : FVStatusProvider.Key.fail.name();
        // Example: 200 requests success, 201 requests limit, and any other code, such as 500,
        // requests fail. The raw code is passed along so that only 200 later marks the new dialog
        // as satisfied.
        FVStatusProvider.requestStatus(dialog, key, FVStatusProvider.Type.pay.type,
                new FvPayResultListener(this, result));
    }
}
