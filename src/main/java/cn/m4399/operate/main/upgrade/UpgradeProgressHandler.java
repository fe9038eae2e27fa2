/*
 * Receives the download callbacks for one upgrade dialog. The first progress report builds the
 * progress panel, later reports update it, and the end code decides between installing and
 * offering a retry.
 */
package cn.m4399.operate.main.upgrade;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;

/**
 * Shows the download progress in the upgrade dialog; a finished download goes on to install at
 * once, a failed one turns the button into a retry until the retry limit is reached.
 */
class UpgradeProgressHandler extends UpgradeProgress<Void> {
    final UpgradeDialog dialog;
    private UpgradeDialog.DownloadProgressPanel panel;

    UpgradeProgressHandler(UpgradeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onProgress(long... progress) {
        // progress[0] is the size done, progress[1] the total size.
        if (panel == null) {
            // The panel is created once, from the first report's sizes, and started; later reports
            // only move it.
            panel = dialog.new DownloadProgressPanel(progress[0], progress[1]);
            panel.start();
        }
        panel.setCurrentSize(progress[0]);
    }

    @Override
    public void onFinished(int code, String message, Void data) {
        // Codes 0 and -1 both go to install. Any other code shows its message and ends the loading
        // state.
        if (code == 0 || code == -1) {
            dialog.new InstallStep(true).execute();
            return;
        }

        ActivityExt.toast(message);
        dialog.setLoading(false);
        // While retries are left, the counter is raised and the button runs downloadClick again;
        // after that, a RetryClickListener is attached instead.
        if (dialog.retryCounter.canRetry()) {
            dialog.retryCounter.incrementRetry();
            dialog.setPositiveButton(Res.string("m4399_action_retry"), dialog.downloadClick);
        } else {
            dialog.setPositiveButton(Res.string("m4399_action_retry"), new RetryClickListener(this));
        }
    }
}
