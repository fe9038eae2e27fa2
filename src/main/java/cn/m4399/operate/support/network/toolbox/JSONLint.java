package cn.m4399.operate.support.network.toolbox;

import android.text.TextUtils;

import cn.m4399.operate.support.network.NetworkContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It's a JSON checker. It checks a JSONObject against a list of rules.
 */
public class JSONLint {
    private final List<Rule> rules = new ArrayList<>();

    /**
     * Walks every key except the last and returns the object that should hold the last key.
     * Returns null if the path is empty or a level is missing or not an object.
     */
    private JSONObject findParent(JSONObject source, String... keys) {
        if (keys == null || keys.length <= 0) {
            return null;
        }
        for (int i = 0; i < keys.length - 1; i++) {
            if (source == null) {
                return null;
            }
            source = source.optJSONObject(keys[i]);
        }
        return source;
    }

    /**
     * To add a check rule, checker will check that the value at the key path exists. The last key
     * is looked up in the object nested at the preceding keys.
     *
     * @param parent The key path. At least one key.
     * @return A JSONLint instance.
     */
    public JSONLint exist(String... parent) {
        rules.add(new ExistRule(parent));
        return this;
    }

    /**
     * To add a check rule, checker will check that the value at the key path is an instance of
     * the given type.
     *
     * @param parent The key path. At least one key.
     * @return A JSONLint instance.
     */
    public JSONLint type(Class<?> type, String... parent) {
        rules.add(new TypeRule(type, parent));
        return this;
    }

    /**
     * To add a check rule, checker will check that the value at the key path is not null, not
     * empty if it is a string, and not empty if it is an array.
     *
     * @param parent The key path. At least one key.
     * @return A JSONLint instance.
     */
    public JSONLint notEmpty(String... parent) {
        rules.add(new NotEmptyRule(parent));
        return this;
    }

    /**
     * To add a check rule, checker will check that the value at the key path equals the expected
     * value. A string value is compared with the expected value in type of string.
     *
     * @param value  The expected value.
     * @param parent The key path. At least one key.
     * @return A JSONLint instance.
     */
    public JSONLint same(Object value, String... parent) {
        rules.add(new SameRule(value, parent));
        return this;
    }

    /**
     * To check the specified json with all the check rules.
     *
     * @param src The specified json object.
     * @return true if passed, otherwise false.
     */
    public boolean on(JSONObject src) {
        if (rules.size() > 0) {
            for (Rule r : rules) {
                // A missing parent fails the whole check just as a failed rule does. Rules run in
                // insertion order and stop at the first failure.
                JSONObject effectedJSON = findParent(src, r.keys);
                if (effectedJSON != null) {
                    if (!r.check(effectedJSON)) {
                        NetworkContext.networkLog
                                .e("Check ''{0}'' not passed, at \"{1}\"", effectedJSON, Arrays.toString(r.keys));
                        return false;
                    }
                    continue;
                }
                NetworkContext.networkLog.e("Retrieve '{0}' on src failed", Arrays.toString(r.keys));
                return false;
            }
        }
        return true;
    }

    private abstract static class Rule {
        final String[] keys;

        Rule(String[] keys) {
            this.keys = keys;
        }

        String key() {
            // An empty key path was already rejected by findParent, so this index is always in
            // range here.
            return keys[keys.length - 1];
        }

        abstract boolean check(JSONObject src);
    }

    private static class ExistRule extends Rule {
        ExistRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean check(JSONObject src) {
            // opt returns JSONObject.NULL, not null, for an explicit JSON null, so such a key
            // counts as existing.
            return src.opt(key()) != null;
        }
    }

    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] keys) {
            super(keys);
            this.type = type;
        }

        @Override
        public boolean check(JSONObject src) {
            Object mayBe = src.opt(key());
            // isInstance(null) is false, so a missing key fails any type rule.
            return type.isInstance(mayBe);
        }
    }

    private static class NotEmptyRule extends Rule {
        NotEmptyRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean check(JSONObject src) {
            Object mayBe = src.opt(key());
            if (mayBe == null) {
                return false;
            }

            if (mayBe instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(mayBe));
            }

            if (mayBe instanceof JSONArray) {
                return ((JSONArray) mayBe).length() > 0;
            }

            // Numbers, booleans, nested objects and JSONObject.NULL all pass.
            return true;
        }
    }

    private static class SameRule extends Rule {
        final Object expected;

        SameRule(Object expected, String... keys) {
            super(keys);
            this.expected = expected;
        }

        @Override
        boolean check(JSONObject src) {
            Object given = src.opt(key());
            if (given instanceof String) {
                // A string value is compared with the expected value's string form; "1" matches
                // expected 1.
                return given.equals(String.valueOf(expected));
            } else {
                // Non-string values use expected.equals, so Integer 1 and Long 1 do not match.
                return expected == null && given == null
                        || expected != null && expected.equals(given);
            }
        }
    }
}
