/*
 * A dialog that shows a progress bar together with a percentage label. max and progress are kept
 * in fields, so values set before initViews are applied once the bar is found. Each setter stores
 * its value, pushes it to the bar when bound, and rewrites the percentage text.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Locale;

public class ProgressBarDialog extends ActionDialog {
    private ProgressBar progressBar;
    private int max = 100;
    private int progress = 0;

    public ProgressBarDialog(@NonNull Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }

    private void updateMax() {
        // The bar is null until initViews runs; the stored value is applied there.
        if (null != progressBar) {
            progressBar.setMax(max);
        }
    }

    private void updateProgress() {
        if (null != progressBar) {
            progressBar.setProgress(progress);
        }
    }

    private void updateText() {
        // A max of 0 shows 100% instead of dividing by zero.
        int temp = 100;
        if (0 != max) {
            // Example: progress 37 and max 80 give 46.25, which rounds to 46 and is shown as 46%.
            temp = Math.round(100f * progress / max);
        }
        // A fixed locale keeps the digits formatted the same regardless of the device's locale.
        setText(Res.id("m4399_ope_id_tv_progress"), String.format(Locale.CHINA, "%d", temp) + "%");
    }

    @Override
    protected void initViews() {
        progressBar = (ProgressBar) findViewById(Res.id("m4399_ope_id_pb_progress"));

        updateMax();
        updateProgress();
        updateText();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        updateMax();
        updateText();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateProgress();
        updateText();
    }
}
