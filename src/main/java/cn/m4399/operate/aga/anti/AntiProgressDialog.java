/*
 * Shows a progress dialog whose text, background dim and optional auto-finish time come from a
 * Popup config. When `config.last` is nonzero, the constructor starts a TimeMachine task that
 * stops itself and reports AlResult.OK once elapsed time reaches that threshold. It also shows the
 * floating button for the ANTI source and forwards touches to it. Dismissal is delayed 800 ms and
 * stops the timer before the window closes.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.Popup;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

class AntiProgressDialog extends ProgressDialog {
    private ImageView progressView;
    private TimeMachine timer;
    private TimeMachine.AbsoluteConditionTask timerListener;
    private final Popup config;

    AntiProgressDialog(Activity activity, Popup dialogConfig,
                       final AlListener<Void> agaListener) {
        super(activity, dialogConfig.content);
        this.config = dialogConfig;
        startTimer(agaListener);
    }

    private void setDimAmount(float amount) {
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = amount;
        window.setAttributes(layoutParams);
    }

    private void startTimer(final AlListener<Void> listener) {
        // The timer == null guard keeps a second timer from starting; a `last` of 0 means no
        // auto-finish and no listener callback.
        if (timer == null && config.last != 0) {
            timer = new TimeMachine(1);
            timerListener = new TimeMachine.AbsoluteConditionTask(config.last) {
                @Override
                public void onTick(boolean uiVisible, long flags, long elapsed, long now) {
                    // Stops the timer before notifying, so the listener gets OK once per timer.
                    if (elapsed >= this.threshold) {
                        stopTimer();
                        listener.onFinished(AlResult.OK);
                    }
                }
            };
            timer.addTask(timerListener);
            timer.startNow();
        }

    }

    private void stopTimer() {
        if (timer != null && timerListener != null) {
            timer.stop();
            timer.removeTask(timerListener);
            // Clearing both fields lets startTimer create a fresh timer later.
            timer = null;
            timerListener = null;
        }
    }

    @Override
    protected void initViews() {
        progressView = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));
        setDimAmount(config.transparency);
        SdkProvider s = SdkProvider.getInstance();
        FabController f = s.getFabController();
        // Shows the floating button marked as shown by this anti dialog.
        f.showFabBy(FabController.ShowSource.ANTI);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the progress colour to the spinner view each time window focus changes.
        CircleProgressController.apply(progressView, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    @Override
    public void dismiss() {
        // The real dismiss and the timer stop run 800 ms later on the calling thread's looper, so
        // the timer can still fire during that delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                AntiProgressDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkProvider s = SdkProvider.getInstance();
        FabController f = s.getFabController();
        // The floating button sees every touch before the dialog's default handling.
        f.onFabTouch(event);
        return super.onTouchEvent(event);
    }
}
