/*
 * Shows the intercept content for one check result: a scrollable message, a confirm button wired
 * to the state's action, and a close button that fails the flow. An optional countdown reruns the
 * manager's check. initViews posts the countdown Runnable and dismiss removes it, so both use the
 * one instance held in dismissTask.
 */
package cn.m4399.operate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class ActivationDialog extends AbsDialog {
    final ActivationManager.ActivationState state;
    final ActivationManager manager;
    private final Runnable dismissTask = new ActivationDismissTask(this);

    ActivationDialog(ActivationManager am, Context context, Builder builder, ActivationManager.ActivationState state) {
        super(context, builder);
        this.manager = am;
        this.state = state;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the pending task stops a dismissed dialog from restarting the check when its
        // countdown expires.
        MainHandler.removeCallbacks(dismissTask);
    }

    @Override
    protected void initViews() {
        TextView message = (TextView) findViewById(Res.id("m4399_ope_id_tv_message"));
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        message.setText(state.getContent());

        setText2(Res.id("m4399_ope_id_btn_ok"), state.getButtonName());
        setOnClick(Res.id("m4399_ope_id_ib_close"), new ActivationDismissListener(this));
        setOnClick(Res.id("m4399_ope_id_btn_ok"), new ActivationConfirmListener(this));

        // 倒计时结束后重新检查激活状态
        Long countdown = state.getCountdown();
        // The value is null when the response had no "countdown" key. Otherwise it is a delay in
        // milliseconds, so 3000 reruns the check about three seconds after the views are set up.
        if (countdown != null) {
            MainHandler.postDelayed(dismissTask, countdown);
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches go to the floating-button controller first and are then handled as usual.
        SdkProvider.getInstance().getFabController().onFabTouch(event);
        return super.onTouchEvent(event);
    }
}
