/*
 * Shows a translucent bubble near the top of the screen. It is built only when a runnable, posted
 * on RecordContainer by showDelayed, runs three seconds later. After its views are set up, it
 * schedules its own dismissal three seconds on; a scroll dismisses it at once and sets a flag that
 * cancels that pending dismissal. Every dismissal goes through dismiss, which relaunches the
 * record service unless the container state is 2 or 6.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

/**
 * Bubble shown after a clip has been saved.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ClipSuccessDialog extends AbsDialog {
    /**
     * Created in initViews; onTouchEvent passes every touch to it, so initViews must have run
     * before touches arrive.
     */
    private GestureDetector gestureDetector;
    /**
     * Set by the scroll listener; the auto-hide runnable checks it, so a dialog already dismissed
     * by scrolling is not dismissed (and the service not relaunched) a second time.
     */
    private boolean userScrolled;

    ClipSuccessDialog(@NonNull Activity context, AbsDialog.Builder builder) {
        super(context, builder.layout(Res.layout("m4399_record_sus_bubble_clip_success"))
                .width(Res.dimen("m4399_ope_record_dialog_width_big_elevation"))
                .transition(Res.style("m4399.Operate.Anim.Record.ClipSuccess"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));
        // dismiss and initData both read the owner activity, so it must be set here.
        setOwnerActivity(context);
    }

    static void showDelayed(final Activity activity) {
        // Show after 3 seconds.
        RecordContainer.getInstance().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // A fresh Builder is created on each run, so every delayed call builds its
                        // own dialog.
                        new ClipSuccessDialog(activity, new AbsDialog.Builder()).show();
                    }
                },
                3000);
    }

    @Override
    protected void initViews() {
        findViewById(Res.id("m4399_record_clip_success_ll")).setElevation(DensityUtils.dpToPx(4));
        // After 3 seconds auto hide
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userScrolled) {
                    dismiss();
                }
            }
        }, 3000);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The flag is set right after this dismiss, well before the three-second auto-hide
                // checks it.
                dismiss();
                userScrolled = true;
                return true;
            }
        });
    }

    @Override
    public void dismiss() {
        int state = RecordContainer.getInstance().getState();
        // States 2 and 6 skip the service launch; any other state relaunches it before the dialog
        // closes.
        if (state != 2 && state != 6) {
            RecordContainer.getInstance().launchRecordService(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // The detector only watches the events; returning false reports them as unhandled.
        return false;
    }

    @Override
    protected void initData() {
        updateWindowWidth();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (OperateCenter.getInstance().getConfig().isPortrait()
                && NotchScreenHelper.getNotchWidth() != 0) {
            params.y = DensityUtils.dpToPx(20f) + NotchScreenHelper.getStatusBarHeight(getOwnerActivity());
        } else {
            params.y = DensityUtils.dpToPx(20f);
        }
        window.setAttributes(params);
        // Top gravity makes params.y an offset from the window's top edge.
        window.setGravity(Gravity.TOP);
    }
}
