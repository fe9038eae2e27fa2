/*
 * Handles comment data fetched for a manual open: it closes the loading dialog, then, if the user
 * is still valid, shows CommentDialog or toasts the error message.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CommentCallback implements AlListener<CommentEntity> {
    final SubmitCallback submit;

    CommentCallback(SubmitCallback status) {
        this.submit = status;
    }

    @Override
    public void onFinished(AlResult<CommentEntity> status) {
        // Dismissed before the user check, so the loading dialog closes even when the result is
        // dropped.
        submit.dialog.dismiss();
        if (!SdkProvider.getInstance().getUser().isValid()) {
            return;
        }

        if (status.success()) {
            // stop any pending countdown while the dialog is shown
            submit.manager.stopTimer();
            submit.manager.commentShown = true;
            new CommentDialog(submit.activity, status.data()).show();
        } else {
            ActivityExt.toast(status.message());
        }
    }
}
