/*
 * Holds a name and a function string read from a JSON object, with absent keys defaulting to empty
 * strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NamedFunc {
    private String name;
    private String func;

    NamedFunc parse(JSONObject f) {
        if (f == null) {
            // A null input yields a fresh instance whose fields stay null, not empty, and leaves
            // this instance unchanged.
            return new NamedFunc();
        }

        name = f.optString("name", "");
        func = f.optString("func", "");
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFunc() {
        return func;
    }
}
