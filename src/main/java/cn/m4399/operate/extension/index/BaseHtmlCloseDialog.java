/*
 * Dialog form of the user-center web page. The constructor registers an application-level receiver
 * for the user-center close broadcast, which dismisses the dialog. show starts listening to the
 * rotation-vector sensor, so the notch layout is redone whenever the display rotation changes.
 * dismiss unregisters both the receiver and the sensor listener, so each dialog needs a dismiss to
 * release them. Tapping the outer layout closes the user center for the owner activity.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

public class BaseHtmlCloseDialog extends HtmlDialog implements SensorEventListener {
    /**
     * Final and set per dialog, unlike the static flag shared by BaseCornerFragment.
     */
    private final boolean fullScreen;
    private BroadcastReceiver closeReceiver;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * Starts at -1, which matches no display rotation value (0 to 3), so the first sensor event
     * always applies setupNotch.
     */
    private int lastRotation = -1;

    public BaseHtmlCloseDialog(@NonNull Activity activity, boolean fullScreen,
                               String title, int loadType) {
        // The dialog can be cancelled and uses the user-center layout, transition and theme.
        super(activity,
                title,
                loadType,
                new AbsDialog.Builder().layout(Res.layout("m4399_ope_uc_general_html"))
                        .cancelable(true)
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
                        .width(-1)
                        .theme(Res.style("m4399.Operate.UserCenterDialog.Theme")));
        // owner activity.
        super.setOwnerActivity(activity);
        // close receiver
        registerCloseReceiver(activity);

        this.fullScreen = fullScreen;
    }

    private void registerCloseReceiver(Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Dismissing also unregisters this receiver and the sensor listener; errors
                    // during teardown are printed and swallowed.
                    dismiss();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(closeReceiver, UserCenterLayout.closeFilter(), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(closeReceiver, UserCenterLayout.closeFilter());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transparent bars are applied after super.onCreate, once the dialog's window has been set
        // up.
        WindowHelper.applyTransparentBars(getWindow());
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Shares the same logout bridge as the fragment pages, under the same name.
        webView.addJsInterface(new BaseCornerFragment.AccountActionJsInterface(),
                "accountAction");

        RelativeLayout parent = (RelativeLayout) findViewById(Res.id("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitToGame();
            }
        });

        // Layout depends on this dialog's own fullScreen value and on its owner activity.
        UserCenterLayout.applyLayout(getOwnerActivity(), parent, fullScreen);
    }

    protected void exitToGame() {
        UserCenterLayout.closeUserCenter(getOwnerActivity());
    }

    @Override
    public void show() {
        super.show();
        // Notch handling is applied right after showing, using the current rotation, before any
        // sensor event arrives.
        WindowHelper.setupNotch(getWindow(), WindowHelper.getDisplayRotation());

        // The null check stops repeated show calls from registering twice; dismiss clears the
        // field, so the next show registers again.
        if (sensorManager == null) {
            sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Clearing closeReceiver keeps a second dismiss from unregistering it again, which would
        // throw.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // Nulling sensorManager lets a later show register the listener afresh.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor only triggers a check; the orientation itself is read from the owner
        // activity's display. For example, turning from 0 to 1 calls setupNotch once with 1, and
        // later events that still report 1 do nothing.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            FabController.logger.v("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
            if (lastRotation != rotation) {
                lastRotation = rotation;
                WindowHelper.setupNotch(getWindow(), rotation);
            }
        }
    }

    /**
     * Accuracy changes have no effect on the notch layout.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
