/*
 * Detects a flip of the device from the accelerometer's z axis. z must drop below minus 0.8 g
 * (face down) and later rise above plus 0.8 g (face up); that second step asks the floating-ball
 * controller to show the ball. setHost must be called before start. stop unregisters and clears
 * the face-down state, so start can be called again.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;

/**
 * While the floating ball is hidden by the hide setting, watches the accelerometer for the device
 * being turned face down and back up; that flip shows the ball again.
 */
class SensorChecker implements SensorEventListener {
    /**
     * This is about 7.85 m/s², so the screen must be turned well past vertical; a face-down device
     * reads about -9.8 on z.
     */
    private static final float FLIP_THRESHOLD = SensorManager.GRAVITY_EARTH * 0.8f;
    private Activity host;
    private SensorManager manager;
    private boolean faceDown;

    static boolean isSupported() {
        SensorManager sm = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    void setHost(Activity host) {
        this.host = host;
    }

    /**
     * Does nothing without a host or when already watching.
     */
    void start() {
        if (host == null || manager != null) {
            return;
        }
        manager = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
        // If the service is null, no listener is registered and manager stays null, so a later
        // start tries again.
        if (manager != null) {
            manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void stop() {
        if (manager != null) {
            manager.unregisterListener(this);
            manager = null;
        }
        faceDown = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float z = event.values[2];
        if (z < -FLIP_THRESHOLD) {
            faceDown = true;
        } else if (faceDown && z > FLIP_THRESHOLD) {
            faceDown = false;
            SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.ASSIST_HIDE_DIALOG);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
