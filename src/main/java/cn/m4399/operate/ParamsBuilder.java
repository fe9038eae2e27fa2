/*
 * Collects string parameters in a HashMap through chained calls; a repeated key keeps its last
 * value, and getParams returns the live map.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class ParamsBuilder {
    private final Map<String, String> params = new HashMap<>();

    public ParamsBuilder put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public ParamsBuilder putAll(Map<String, String> extra) {
        params.putAll(extra);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
