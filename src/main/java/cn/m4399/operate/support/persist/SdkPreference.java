package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.security.Crypt;

import java.util.Set;

/**
 * Stores simple data in key-value pairs. Type of values is disclosed for different
 * read and write interfaces.
 */
public class SdkPreference {

    /**
     * A fresh wrapper is built on every instance() call, so values read here are never cached. The
     * editor is created once per wrapper and shared by all chained put calls until apply.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private SdkPreference() {
    }

    /**
     * Each static accessor opens the default file, performs one operation and applies it at once.
     */
    public static void set(String key, String value) {
        instance().putString(key, value).apply();
    }

    public static String get(String key, String defValue) {
        return instance().getString(key, defValue);
    }

    public static void set(String key, boolean value) {
        instance().putBoolean(key, value).apply();
    }

    public static boolean get(String key, boolean defValue) {
        return instance().getBoolean(key, defValue);
    }

    public static void set(String key, int value) {
        instance().putInt(key, value).apply();
    }

    public static int get(String key, int defValue) {
        return instance().getInt(key, defValue);
    }

    public static void set(String key, float value) {
        instance().putFloat(key, value).apply();
    }

    public static float get(String key, float defValue) {
        return instance().getFloat(key, defValue);
    }

    public static void set(String key, long value) {
        instance().putLong(key, value).apply();
    }

    public static long get(String key, long defValue) {
        return instance().getLong(key, defValue);
    }

    public static void rm(String key) {
        instance().remove(key).apply();
    }

    /**
     * Returns {@link SdkPreference} from default xml file for store data.
     *
     * @return {@link SdkPreference}
     */
    public static SdkPreference instance() {
        SdkPreference p = new SdkPreference();
        // The default file is named after sdkProgramName with "_pref" appended, and is private to
        // the app.
        String xml = AlContext.options().sdkProgramName + "_pref";
        p.preferences = AlContext.appContext().getSharedPreferences(xml, Context.MODE_PRIVATE);
        return p;
    }

    /**
     * Gets {@link SdkPreference} from specific xml file for store data.
     *
     * @param name xml filename
     * @return {@link SdkPreference}
     */
    public static SdkPreference instance(@NonNull String name) {
        SdkPreference p = new SdkPreference();
        p.preferences = AlContext.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return p;
    }

    private SharedPreferences.Editor obtainEditor() {
        if (editor == null) editor = preferences.edit();
        return editor;
    }

    /**
     * Every key passes through encrypt before it reaches the file, so a lookup only finds an entry
     * if encrypt returns the same text for the same key each time. SdkProperties uses these two
     * methods too.
     */
    static String encrypt(String toEncrypt) {
        return Crypt.desEncrypt(toEncrypt);
    }

    static String decrypt(String toDecrypt) {
        return Crypt.desDecrypt(toDecrypt);
    }

    /**
     * Retrieve data based on data type String.
     *
     * @param key      the key of data
     * @param defValue default value if data does not exist
     */
    @Nullable
    public String getString(String key, @Nullable String defValue) {
        // Checking contains first keeps defValue away from decrypt. The default is returned as
        // passed, and only stored text is decrypted.
        if (preferences.contains(encrypt(key)))
            return decrypt(preferences.getString(encrypt(key), defValue));
        return defValue;
    }

    /**
     * Retrieve StringSet, the Set<String> type data.
     *
     * @param key      the key of data
     * @param defValue default value if data does not exist
     */
    @Nullable
    public Set<String> getStringSet(String key, @Nullable Set<String> defValue) {
        // Only the key is encrypted; the set members are stored and returned as given.
        return preferences.getStringSet(encrypt(key), defValue);
    }

    /**
     * Retrieve data based on data type int.
     *
     * @param key      the key of data
     * @param defValue default value if data does not exist
     */
    public int getInt(String key, int defValue) {
        // Numbers and booleans are stored in plain form under an encrypted key.
        return preferences.getInt(encrypt(key), defValue);
    }

    /**
     * Retrieve data based on data type long.
     *
     * @param key      the key of data
     * @param defValue default value if data does not exist
     */
    public long getLong(String key, long defValue) {
        return preferences.getLong(encrypt(key), defValue);
    }

    /**
     * Retrieve data based on data type float.
     *
     * @param key      the key of data
     * @param defValue default value if data does not exist
     */
    public float getFloat(String key, float defValue) {
        return preferences.getFloat(encrypt(key), defValue);
    }

    /**
     * Retrieve data based on data type boolean.
     *
     * @param key      the key of data
     * @param defValue default value if data does not exist
     */
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(encrypt(key), defValue);
    }

    /**
     * Same as {@link SharedPreferences#contains(String)}.
     *
     * @param key The name of the preference to check.
     * @return Returns true if the preference exists in the preferences,
     * otherwise false.
     */
    public boolean contains(String key) {
        return preferences.contains(encrypt(key));
    }

    /**
     * Store data based on data type String.
     *
     * @param key   the key of data
     * @param value the value of data
     */
    public SdkPreference putString(String key, @Nullable String value) {
        // A null value is ignored rather than removing the key, so the previous value stays.
        if (value != null)
            obtainEditor().putString(encrypt(key), encrypt(value));

        return this;
    }

    /**
     * Store StringSet, the Set<String> type data.
     *
     * @param key    the key of data
     * @param values the set of values
     */
    public SdkPreference putStringSet(String key, @Nullable Set<String> values) {
        if (values != null)
            obtainEditor().putStringSet(encrypt(key), values);

        return this;
    }

    /**
     * Store data based on data type int.
     *
     * @param key   the key of data
     * @param value the value of data
     */
    public SdkPreference putInt(String key, int value) {
        obtainEditor().putInt(encrypt(key), value);

        return this;
    }

    /**
     * Store data based on data type long.
     *
     * @param key   the key of data
     * @param value the value of data
     */
    public SdkPreference putLong(String key, long value) {
        obtainEditor().putLong(encrypt(key), value);

        return this;
    }

    /**
     * Store data based on data type float.
     *
     * @param key   the key of data
     * @param value the value of data
     */
    public SdkPreference putFloat(String key, float value) {
        obtainEditor().putFloat(encrypt(key), value);

        return this;
    }

    /**
     * Store data based on data type boolean.
     *
     * @param key   the key of data
     * @param value the value of data
     */
    public SdkPreference putBoolean(String key, boolean value) {
        obtainEditor().putBoolean(encrypt(key), value);

        return this;
    }

    /**
     * Remove data by key.
     */
    public SdkPreference remove(String key) {
        obtainEditor().remove(encrypt(key));
        return this;
    }

    /**
     * Store these operations in file, just like commit.
     */
    public void apply() {
        // Nothing reaches the file until this runs, and the write is queued, not finished, when it
        // returns.
        obtainEditor().apply();
    }

    /**
     * Delete all data in this xml file.
     */
    public SdkPreference clear() {
        // On the shared editor, a clear takes effect before the puts and removes queued with it,
        // whatever the call order.
        obtainEditor().clear();
        return this;
    }
}
