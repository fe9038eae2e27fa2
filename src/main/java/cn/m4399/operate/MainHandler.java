/*
 * Posts and removes runnables on one shared main-thread Handler; removal only cancels a runnable
 * that was posted here as the same instance.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class MainHandler {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());


    public static void postDelayed(@NonNull Runnable runnable, long delayMillis) {
        HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(@NonNull Runnable runnable) {
        HANDLER.removeCallbacks(runnable);
    }
}
