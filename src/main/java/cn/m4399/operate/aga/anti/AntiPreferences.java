/*
 * Stores integer counters for the anti-addiction module in one private SharedPreferences file,
 * which is opened again from the application context on every call. When that context is not
 * available yet, every helper quietly does nothing, and reads return 0. Writes use apply(), so
 * they are committed asynchronously.
 */
package cn.m4399.operate.aga.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

final class AntiPreferences {
    private static SharedPreferences getPreferences() {
        Context context = AlContext.appContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /**
     * 修改保存值
     */
    static void saveInt(String key, int play) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        preferences.edit().putInt(key, play).apply();
    }

    static int readInt(String key) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return 0;
        }
        // A missing key also reads as 0, the same value returned when there is no context, so
        // callers cannot tell the two cases apart.
        return preferences.getInt(key, 0);
    }

    /**
     * 累加时长
     */
    static void addInt(String key, int value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        // This is a read-then-write with no lock. For example, a stored 30 plus a value of 15
        // writes 45. A key that is absent starts from 0.
        int playSeconds = preferences.getInt(key, 0);
        playSeconds += value;
        preferences.edit().putInt(key, playSeconds).apply();
    }

    static void clearAll() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        preferences.edit().clear().apply();
    }
}
