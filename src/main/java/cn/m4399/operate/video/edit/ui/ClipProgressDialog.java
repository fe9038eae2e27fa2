/*
 * Progress dialog that starts a video clip as soon as its views are built and ties its cancel
 * button to the returned task. It shares its request, fragment, listener and cancel flag with the
 * callback adapter, which reads them when the clip ends.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class ClipProgressDialog extends ProgressBarDialog {
    final VideoEditFragment.ClipRequest request;
    final VideoEditFragment fragment;
    final AlListener listener;
    boolean cancelRequested = false;

    ClipProgressDialog(VideoEditFragment fragment,
                       Activity activity, AbsDialog.Builder builder,
                       VideoEditFragment.ClipRequest request,
                       AlListener listener) {
        super(activity, builder);
        this.fragment = fragment;
        this.request = request;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // A range of 10000 lets the progress fraction show in steps of one hundredth of a percent.
        setMax(10000);
        setProgress(0);

        // 执行裁剪。
        FfmpegTask task = fragment.resourceReleaser.clip(request.inputPath, request.startMs, request.durationMs, request.outputPath,
                new ClipCallbackAdapter(this));
        setOnClick(Res.id("m4399_ope_id_btn_cancel"), new CancelClickListener(this, task));
    }
}
