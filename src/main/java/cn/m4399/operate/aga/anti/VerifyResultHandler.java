/*
 * Takes the face-verification result started by DialogController.verifyAndRun, closes its loading
 * dialog and turns the state code into a status key. The status for that key is requested with the
 * login or play type. VerifyStatusListener then shows the returned popup with the original data.
 */
package cn.m4399.operate.aga.anti;

import android.content.DialogInterface;

import cn.m4399.operate.StateCallback;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.support.ActivityExt;

import java.util.Map;

class VerifyResultHandler implements StateCallback {
    final DialogInterface dialog;
    final Map data;
    final DialogController controller;

    VerifyResultHandler(DialogController controller, DialogInterface dialog, Map data) {
        this.controller = controller;
        this.dialog = dialog;
        this.data = data;
    }

    @Override
    public void onResult(int stateCode, String message, String extra) {
        controller.verifyLoadingDialog.dismiss();
        // Code 184 only toasts the message; no status is requested and no popup follows.
        if (stateCode == 184) {
            ActivityExt.toast(message);
            return;
        }

        String scenes;
        // For example, 200 maps to success, 201 to limit, and any other code, such as 500, to
        // fail.
        if (stateCode == 200) {
            scenes = FVStatusProvider.Key.success.name();
        } else if (stateCode == 201) {
            scenes = FVStatusProvider.Key.limit.name();
        } else {
            scenes = FVStatusProvider.Key.fail.name();
        }

        FVStatusProvider.requestStatus(dialog, scenes,
                controller.fromLogin ? FVStatusProvider.Type.login.type
                        : FVStatusProvider.Type.play.type,
                new VerifyStatusListener(this));
    }
}
