/*
 * Passes a clip task's progress to its dialog's bar. When the result comes in, it fills the bar,
 * closes the dialog and passes the outcome on. The listener always receives OK or BAD. The failure
 * toast appears only when the user did not cancel, and the fragment's duration report happens only
 * on success.
 */
package cn.m4399.operate.video.edit.ui;

import android.support.annotation.Nullable;

import cn.m4399.operate.ProgressCallback2;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class ClipCallbackAdapter implements ProgressCallback2 {
    final ClipProgressDialog progressDialog;

    ClipCallbackAdapter(ClipProgressDialog dialog) {
        progressDialog = dialog;
    }

    @Override
    public void onStart() {
        progressDialog.setProgress(0);
    }

    @Override
    public void onProgress(float percent) {
        // Maps the fraction onto the bar's range: with a max of 10000, 0.25 gives 2500.
        progressDialog.setProgress((int) (progressDialog.getMax() * percent));
    }

    @Override
    public void onResult(boolean isOK, @Nullable String msg) {
        progressDialog.setProgress(progressDialog.getMax());
        progressDialog.dismiss();
        if (!progressDialog.cancelRequested && !isOK) {
            ActivityExt.toast(Res.string("m4399_ope_video_clip_failed"));
        }
        if (isOK) {
            progressDialog.fragment.reportDuration(progressDialog.request.durationMs);
        }
        progressDialog.listener.onFinished(isOK ? AlResult.OK : AlResult.BAD);
    }
}
