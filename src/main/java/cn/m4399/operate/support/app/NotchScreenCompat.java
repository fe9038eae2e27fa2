/*
 * Lets activity and dialog windows draw into the display cutout area on Android P and later. Both
 * entry points work out orientation from the owning activity and pass the window to
 * applyNotchMode, which acts only when the theme attribute read by isCutoutAllowed is true.
 * Portrait windows get fullscreen, stable layout flags, and landscape windows have those flags
 * cleared.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.AlChecker;

public class NotchScreenCompat {
    /**
     * Compat for all activities
     *
     * @param activity The activity requires compat screen notch.
     */
    public static void supportActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            applyNotchMode(activity.getWindow(), isPort(activity));
        }
    }

    /**
     * Compat for all dialogs
     *
     * @param dialog The dialog requires compat screen notch.
     */
    public static void supportDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Activity activity = dialog.getOwnerActivity();
            applyNotchMode(dialog.getWindow(), isPort(activity));
        }
    }

    private static void applyNotchMode(Window window, boolean portrait) {
        // The version check repeats the callers' so the cutout field below is only touched on
        // releases where it exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window == null || !isCutoutAllowed(window)) {
            return;
        }

        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);

        View decorView = window.getDecorView();
        if (portrait) {
            // portrait
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            // landscape
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        }
    }

    // reads the boolean theme attribute 16843277; false when it is not a boolean.
    private static boolean isCutoutAllowed(Window window) {
        // Index into the one-element attribute array, not a mode value.
        int DEFAULT_ATTRIBUTE_LAYOUT_IN_DISPLAY_CUTOUT_MODE = 0;

        TypedValue val = new TypedValue();
        window.getContext().getTheme().obtainStyledAttributes(new int[]{16843277}).getValue(DEFAULT_ATTRIBUTE_LAYOUT_IN_DISPLAY_CUTOUT_MODE, val);
        if (val.type == TypedValue.TYPE_INT_BOOLEAN) {
            return val.data != 0;
        }

        return false;
    }

    public static boolean isPort(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            return false;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // ROTATION_0 or ROTATION_180 counts as portrait; otherwise a requested
        // SCREEN_ORIENTATION_PORTRAIT still does, so rotation 90 with a portrait request returns
        // true.
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
