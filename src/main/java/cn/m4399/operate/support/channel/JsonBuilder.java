/*
 * Wraps one JSONObject behind chainable put methods that swallow JSONException, so a rejected
 * entry is left out and the chain keeps going. A string that fails to parse yields an empty
 * object. getJson hands out the live object, so later puts show up in it.
 */
package cn.m4399.operate.support.channel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonBuilder {
    private final JSONObject json;

    JsonBuilder() {
        json = new JSONObject();
    }

    JsonBuilder(@NonNull Map<?, ?> map) {
        json = new JSONObject(map);
    }

    JsonBuilder(@NonNull String data) {
        JSONObject tmp;
        try {
            tmp = new JSONObject(data);
        } catch (JSONException ignore) {
            tmp = new JSONObject();
        }
        json = tmp;
    }

    /**
     * Every typed put goes through here. In org.json a null key or a non-finite number such as
     * Double.NaN throws, and that entry is silently dropped.
     */
    private void putValue(String key, Object obj) {
        try {
            json.put(key, obj);
        } catch (JSONException ignore) {
        }
    }

    JsonBuilder putBoolean(@NonNull String key, boolean val) {
        putValue(key, val);
        return this;
    }

    JsonBuilder putDouble(@NonNull String key, double val) {
        putValue(key, val);
        return this;
    }

    JsonBuilder putInt(@NonNull String key, int val) {
        putValue(key, val);
        return this;
    }

    JsonBuilder putLong(@NonNull String key, long val) {
        putValue(key, val);
        return this;
    }

    JsonBuilder put(@NonNull String key, @Nullable Object val) {
        putValue(key, val);
        return this;
    }

    /**
     * Skips both null and "", unlike putIfNotNull, which still stores an empty string.
     */
    JsonBuilder putIfNotEmpty(String key, String val) {
        if (!TextUtils.isEmpty(val)) {
            putValue(key, val);
        }
        return this;
    }

    JsonBuilder putIfNotNull(String key, Object val) {
        if (null != val) {
            putValue(key, val);
        }
        return this;
    }

    /**
     * Null keys are skipped. Other keys go through String.valueOf, so an Integer key 3 is stored
     * under "3".
     */
    JsonBuilder putAll(@NonNull Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object o = entry.getKey();
            if (o != null) {
                put(String.valueOf(o), entry.getValue());
            }
        }
        return this;
    }

    JsonBuilder putOpt(@Nullable String name, @Nullable Object val) {
        try {
            json.putOpt(name, val);
        } catch (JSONException ignore) {
        }
        return this;
    }

    @Nullable
    public Object opt(@Nullable String key) {
        return json.opt(key);
    }

    public JSONObject getJson() {
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Falls back to "{}" if formatting fails, so callers always get a string.
     */
    @NonNull
    public String toIndentedString(int indentSpaces) {
        try {
            return json.toString(indentSpaces);
        } catch (JSONException ex) {
            return "{}";
        }
    }
}
