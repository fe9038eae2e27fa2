/*
 * Base dialog for the coupon web pages: it keeps the window laid out for the display's notch and
 * rotation, and ties its closing to other windows. show() applies the notch layout and
 * close-control visibility once and registers a close receiver under the "vice" tag. On API 17 and
 * up it also starts listening to the rotation-vector sensor. dismiss() releases both
 * registrations, so each show is expected to pair with a dismiss. Sensor callbacks re-read the
 * display rotation and reapply the layout only when it differs from the last value seen.
 * Subclasses choose the close-control value by calling setFullScreen before show.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.log.JULLogger;

public class CouponBaseDialog extends HtmlDialog implements SensorEventListener {

    /**
     * Last display rotation handled by onSensorChanged; -1 matches no value getRotation returns,
     * so the first sensor event always reapplies the layout.
     */
    private int lastRotation = -1;
    /**
     * Non-null only while this dialog is registered as a sensor listener; show() checks it to
     * avoid registering twice, and dismiss() clears it.
     */
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Selects the value passed to WindowHelper.updateCloseVisibility: 100 when true, 0 when false,
     * the same range CouponListDialog passes from page load progress.
     */
    private boolean fullScreen;
    /**
     * Receiver returned by registerCloseReceiver, kept so dismiss() can unregister it; null while
     * none is registered.
     */
    private BroadcastReceiver viceReceiver;

    public CouponBaseDialog(@NonNull Activity activity, String entryUrl, int webStyle,
                            AbsDialog.Builder builder) {
        super(activity, entryUrl, webStyle, builder);
        // Keeps the activity as owner so later getOwnerActivity calls (close receiver, close-all
        // broadcasts, rotation lookups) return it.
        setOwnerActivity(activity);
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        // Initial notch layout uses the current display rotation; later changes arrive through
        // onSensorChanged.
        WindowHelper.setupNotch(window, WindowHelper.getDisplayRotation());
        WindowHelper.updateCloseVisibility(this, this.fullScreen ? 100 : 0);

        // Registered on every show and released in dismiss.
        viceReceiver = WindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");

        // Lay the window out over the whole screen
        if (window != null) {
            // The same bits are passed as value and mask, so only these two flags change and the
            // other window flags keep their state.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        // Get rotation detector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sensorManager == null) {
            // Reached only on API 17 and up when no listener is active; on older devices the
            // layout set above is never updated for rotation.
            sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // The dialog itself is the listener, so onSensorChanged runs on sensor updates for as
            // long as it stays registered.
            sensorManager.registerListener(this, rotationSensor, 3);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (viceReceiver != null) {
            // Unregistered against the same owner activity it was registered with; nulling the
            // field keeps a repeated dismiss from unregistering twice.
            WindowHelper.unregisterCloseReceiver(getOwnerActivity(), viceReceiver);
            viceReceiver = null;
        }

        if (sensorManager != null) {
            // Stops sensor callbacks; clearing the manager lets the next show() register again.
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // A tap on the margin outside the dialog closes all related windows
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // In cloud or portrait mode, a release whose Y is above heightPadding counts as
            // outside the dialog; otherwise the test is an X beyond viceWidth, e.g. with viceWidth
            // 400 a release at x=450 broadcasts close-all.
            if (OperateCenter.getInstance().getConfig().isForCloud()
                    || OperateCenter.getInstance().getConfig().isPortrait()) {
                if (event.getY() < WindowHelper.getDimension(true, "heightPadding")) {
                    WindowHelper.broadcastCloseAll(getOwnerActivity());
                }
            } else if (event.getX() > WindowHelper.getDimension(false, "viceWidth")) {
                WindowHelper.broadcastCloseAll(getOwnerActivity());
            }
        }

        // The event is always passed on, whether or not a close-all was broadcast.
        return super.onTouchEvent(event);
    }

    /**
     * Must be called before show() to affect the first visibility update; each rotation change
     * reads the flag again.
     */
    protected void setFullScreen(boolean full) {
        this.fullScreen = full;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Uses the display rotation, not the sensor values; the sensor only triggers the re-check.
        int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();

        JULLogger logger = FabController.logger;
        logger.v("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
        // Sensor events keep arriving, so most calls stop here; only a real change, e.g. rotation
        // 0 to 1, reaches the layout code.
        if (lastRotation == rotation) {
            return;
        }

        lastRotation = rotation;

        WindowHelper.setupNotch(getWindow(), rotation);
        WindowHelper.updateCloseVisibility(this, this.fullScreen ? 100 : 0);
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
