/*
 * A HashMap with a chaining put and typed, defaulting reads. It can also format its entries as
 * text or copy them into a JSONObject.
 */
package cn.m4399.operate.support;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap whose put can be chained, with typed reads that fall back to a default.
 */
public class ChainedMap<K, V> extends HashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * def is returned for a missing key and for a key mapped to null.
     */
    public V opt(K key, V def) {
        V value = get(key);
        return value != null ? value : def;
    }

    public String optString(K key, String def) {
        V value = get(key);
        // Any non-null value is turned into text with String.valueOf; only null falls back to def.
        return value != null ? String.valueOf(value) : def;
    }

    /**
     * Null unless the value is a JSONObject.
     */
    public JSONObject optJSONObject(K key) {
        V value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Formats every entry with entryFmt (key first, then value) and joins them with separator,
     * e.g. string("%s=%s", "\n") gives one key=value pair a line. The order is the map's.
     */
    public String string(String entryFmt, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            // String.format uses the default locale, and entryFmt must consume the key and the
            // value in that order.
            builder.append(String.format(entryFmt, entry.getKey(), entry.getValue()));
        }
        return builder.toString();
    }

    public JSONObject jsonfy() {
        // Copies the current entries; later changes to the map do not reach the JSONObject.
        return new JSONObject(this);
    }
}
