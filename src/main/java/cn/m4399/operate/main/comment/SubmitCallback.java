/*
 * Continues a manual open after the remote check. An unsuccessful check requests comment data with
 * type "1" and leaves the loading dialog for CommentCallback to close; a successful one closes the
 * dialog and toasts the server message.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

class SubmitCallback implements AlListener<Void> {
    final ProgressDialog dialog;
    final Activity activity;
    final CommentManager manager;

    SubmitCallback(CommentManager manager, ProgressDialog pd, Activity activity) {
        this.manager = manager;
        this.dialog = pd;
        this.activity = activity;
    }

    @Override
    public void onFinished(AlResult<Void> status) {
        if (!status.success()) {
            manager.requestComment("1", new CommentCallback(this));
        } else {
            dialog.dismiss();
            ActivityExt.toast(status.message());
        }
    }
}
