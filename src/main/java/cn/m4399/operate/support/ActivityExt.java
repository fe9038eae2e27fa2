/*
 * Static helpers for starting activities, showing short toasts and turning on hardware
 * acceleration, using the application context and options held by AlContext. The start methods
 * catch any exception, print it and return false instead of throwing. The toast and acceleration
 * helpers do nothing when the context, text or window is missing.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class ActivityExt {
    public static boolean start(Activity source, Intent intent) {
        try {
            source.startActivity(intent);

            // Transition animations come from the global options, and options() falls back to a
            // blank Options whose animation ids are 0.
            AlContext.Options options = AlContext.options();
            if (options != null) {
                source.overridePendingTransition(options.startInAnim, options.startOutAnim);
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean start(Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required here because the intent is started from the
            // application context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AlContext.appContext().startActivity(intent);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void toast(CharSequence tips) {
        // Null or empty text is dropped silently, and so is any toast requested before a context
        // is held.
        if (AlContext.appContext() == null
                || TextUtils.isEmpty(tips)) {
            return;
        }
        Toast.makeText(AlContext.appContext(), tips, Toast.LENGTH_SHORT).show();
    }

    public static void toast(int resId) {
        if (AlContext.appContext() == null) {
            return;
        }
        Toast.makeText(AlContext.appContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Enables hardware acceleration of activity
     */
    public static void enableHddAccelerate(@Nullable Activity activity) {
        if (activity != null) {
            enableHddAccelerate(activity.getWindow());
        }
    }

    public static void enableHddAccelerate(@Nullable Window window) {
        if (window != null) {
            try {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } catch (Throwable t) {
                // The failure is logged as wtf and not rethrown, so the window simply stays
                // without the flag.
                AlLog.wtf(t, "enable hardware accelerate failed: %s", t.getMessage());
            }
        }
    }
}
