/*
 * Reads and writes single string, int and boolean values in the application's default
 * SharedPreferences, taken from the app context held by AlContext on every call. Each static set
 * and get overload fetches the preferences afresh. When no preferences object comes back, a set
 * does nothing and a get returns the caller's default. Writes go through apply(), so memory
 * updates at once and disk is written in the background. The contains, remove and clear helpers
 * use the same store but are instance methods.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

/**
 * Access the sharedPreferences in an explicit way.
 */
public class PublicSetting {

    public static void set(String key, String value) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null)
            prefs.edit().putString(key, value).apply();
    }

    public static String get(String key, String def) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null) {
            // An empty stored string is treated like a missing one: both give back def.
            String value = prefs.getString(key, def);
            if (!TextUtils.isEmpty(value))
                def = value;
        }
        return def;
    }

    public static void set(String key, int value) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null)
            prefs.edit().putInt(key, value).apply();
    }

    public static int get(String key, int def) {
        SharedPreferences prefs = getDefaultPreferences();
        // Reading a key that was stored with another type makes SharedPreferences throw
        // ClassCastException.
        return prefs != null ? prefs.getInt(key, def) : def;
    }

    public static void set(String key, boolean value) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null)
            prefs.edit().putBoolean(key, value).apply();
    }

    public static boolean get(String key, boolean def) {
        SharedPreferences prefs = getDefaultPreferences();
        return prefs != null ? prefs.getBoolean(key, def) : def;
    }

    private static SharedPreferences getDefaultPreferences() {
        Context context = AlContext.appContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean contains(String key) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null)
            return prefs.contains(key);
        return false;
    }

    public void remove(String key) {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null)
            prefs.edit().remove(key).apply();
    }

    public void clear() {
        SharedPreferences prefs = getDefaultPreferences();
        if (prefs != null)
            prefs.edit().clear().apply();
    }
}
