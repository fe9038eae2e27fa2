/*
 * Registers and unregisters broadcast receivers on the application context. On devices that
 * support it, registration uses the API 33 registerReceiver overload with an explicit export flag.
 */
package cn.m4399.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import cn.m4399.operate.support.AlContext;

/**
 * Registers receivers on the application context. From API 33 a receiver registered at runtime
 * must say whether it is exported; these listen to system broadcasts, so they are exported.
 */
public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The application context keeps the registration independent of any activity.
        // unRegisterReceiver must use the same context, and it does.
        Context context = AlContext.appContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Below API 33 the overload without a flag is used, and the export constant is never
            // passed.
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Throws IllegalArgumentException if the receiver is not registered.
     */
    public static void unRegisterReceiver(BroadcastReceiver receiver) {
        AlContext.appContext().unregisterReceiver(receiver);
    }
}
