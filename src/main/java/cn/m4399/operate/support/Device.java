/*
 * Static device facts: Build constants, plus the type of the active network as read from
 * ConnectivityManager.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device and its network.
 */
public final class Device {
    /**
     * Read once, when the class is loaded.
     */
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String Model = Build.MODEL;
    public static final String SystemVersion = Build.VERSION.RELEASE;

    private static final String TYPE_WIFI = "WIFI";
    private static final String TYPE_MOBILE = "MOBILE";

    private Device() {
    }

    /**
     * Type name of the active network ("WIFI", "MOBILE", ...), or "" when there is none.
     */
    public static String networkType() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is active but not connected is treated as no network.
        return info != null && info.isConnected() ? info.getTypeName() : "";
    }

    public static boolean networkTypeIsMobile() {
        return networkTypeIsMobile(networkType());
    }

    public static boolean networkTypeIsMobile(String type) {
        // The comparison ignores case, so "mobile" matches and "" does not.
        return TYPE_MOBILE.equalsIgnoreCase(type);
    }

    public static boolean networkTypeIsWifi() {
        return networkTypeIsWifi(networkType());
    }

    public static boolean networkTypeIsWifi(String type) {
        return TYPE_WIFI.equalsIgnoreCase(type);
    }

    public static boolean noAvailableNetwork() {
        // Relies on AlChecker.isNetworkValid rather than on networkType.
        return !AlChecker.isNetworkValid();
    }
}
