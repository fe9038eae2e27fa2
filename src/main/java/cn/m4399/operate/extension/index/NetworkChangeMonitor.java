/*
 * Listens for connectivity broadcasts and tells a single listener when Device.networkType()
 * differs from the last type it delivered. All state is static, so a process has one receiver, one
 * listener and one remembered type, and a later register call replaces the listener. Registration
 * goes through the application context, and unregister swallows any failure.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.support.Device;

public class NetworkChangeMonitor {
    private static boolean isRegistered = false;
    private static NetworkChangeListener listener;
    private static String lastNetworkType;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // A broadcast is dropped when its type equals the last delivered one.
                // lastNetworkType starts as null, so the first broadcast always gets through.
                if (lastNetworkType != null && lastNetworkType.equals(Device.networkType())) {
                    return;
                }
                if (listener != null) {
                    listener.onNetworkChanged(Device.networkType());
                    // The type is only remembered when a listener received it, so broadcasts that
                    // arrive with no listener cannot suppress a later report.
                    lastNetworkType = Device.networkType();
                }
            }
        }
    };

    public static void register(Context context, NetworkChangeListener networkChangeListener) {
        listener = networkChangeListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.getApplicationContext().registerReceiver(receiver, filter);
        isRegistered = true;
    }

    public static void unregister(Context context) {
        try {
            if (isRegistered) {
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception ignored) {
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(String networkType);
    }
}
