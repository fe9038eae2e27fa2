/*
 * Listener for the version request: code 0 goes on to the update tip, while any other code shows a
 * warning dialog with cancel and retry when no network is available, or else reports code 3 with
 * the not-new-version message to the original listener. The dialog buttons receive this callback
 * so they can reach the task's activity and listener.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class VersionCheckCallback implements OpeResultListener {
    final UpdateCheckTask task;

    VersionCheckCallback(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(int code, @Nullable String msg) {
        // The msg from the request is not used on either path; only the code decides.
        if (code == 0) {
            UpdateChecker.showUpdateTip(task.activity, task.listener);
            return;
        }

        if (Device.noAvailableNetwork()) {
            // The dialog is shown on the provider's current activity, which may differ from the
            // task's activity.
            ConfirmDialog dialog = new ConfirmDialog(SdkProvider.getInstance().getActivity(),
                    new AbsDialog.Builder()
                            .title(Res.string("m4399_ope_warning"))
                            .negativeButton(Res.string("m4399_action_cancel"),
                                    new CancelClickListener(this))
                            .positiveButton(Res.string("m4399_action_retry"),
                                    new RetryClickListener(this)),
                    Res.string("m4399_ope_game_box_net_error_tip"));
            dialog.show();
        } else {
            task.listener.onResult(3, Res.getString(
                    Res.string("m4399_ope_game_box_not_new_version_game")));
        }
    }
}
