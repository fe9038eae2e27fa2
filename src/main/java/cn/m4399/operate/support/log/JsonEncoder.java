/*
 * Serialises a map into single-line JSON object text ended by the platform line separator. toJson
 * hands each top-level entry to appendEntry. appendEntry recurses into nested maps and passes any
 * other value to appendPair. Only String values are quoted and run through escape; other values go
 * in through their string form. All methods write into one shared StringBuilder: they add a comma
 * after every entry, then overwrite the final comma with the closing brace.
 */
package cn.m4399.operate.support.log;

import java.util.Map;
import java.util.Set;

class JsonEncoder {
    private static final String QUOTE = "\"";
    private static final String COLON = ":";
    private static final String COMMA = ",";
    private static final String OPEN_BRACE = "{";
    private static final String CLOSE_BRACE = "}";
    /**
     * These arrays are read in parallel: the character at index j is replaced by the text at index
     * j, so both must keep the same length and order.
     */
    private static final char[] ESCAPE_CHARS = new char[]{'\n', '\r', '\"'};
    private static final String[] ESCAPE_REPLACEMENTS = new String[]{"\\n", "\\r", "\\\""};
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private void appendPair(Object key, Object val, StringBuilder sb) {
        // Keys are written through their string form without escaping; only String values go
        // through escape.
        sb.append(QUOTE).append(key).append(QUOTE);
        sb.append(COLON);
        if (val instanceof String) {
            sb.append(QUOTE).append(escape((String) val)).append(QUOTE);
        } else {
            sb.append(val);
        }
    }

    private void appendEntry(Object key, Object val, StringBuilder sb) {
        if (val instanceof Map) {
            final Set<Map.Entry<Object, Object>> entries = ((Map<Object, Object>) val).entrySet();

            sb.append(QUOTE).append(key).append(QUOTE);
            sb.append(COLON);
            sb.append(OPEN_BRACE);
            for (Map.Entry<Object, Object> entry : entries) {
                // The recursion handles nested maps to any depth; a non-map value ends the descent
                // in appendPair.
                appendEntry(entry.getKey(), entry.getValue(), sb);
                // next entry.
                sb.append(COMMA);
            }
            // swallow the last comma.
            sb.replace(sb.length() - 1, sb.length(), CLOSE_BRACE);
        } else {
            appendPair(key, val, sb);
        }
    }

    /**
     * Replaces newline, carriage return and double quote with their backslash forms, and turns any
     * other character at or below 0x1f into a space, so "a\tb" becomes "a b".
     */
    private static String escape(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); ++i) {
            char c = string.charAt(i);
            int j = 0;
            for (; j < ESCAPE_CHARS.length; ++j) {
                if (c == ESCAPE_CHARS[j]) {
                    sb.append(ESCAPE_REPLACEMENTS[j]);
                    break;
                }
            }
            // j reaches the array length only when no escape matched, so here the character is
            // either copied or blanked.
            if (j >= ESCAPE_CHARS.length) {
                if (c > 0x1f) {
                    sb.append(c);
                } else {
                    sb.append(' ');
                }
            }
        }
        return sb.toString();
    }

    public String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        sb.append(OPEN_BRACE);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            appendEntry(entry.getKey(), entry.getValue(), sb);
            // next entry.
            sb.append(COMMA);
        }
        // swallow the last comma.
        sb.replace(sb.length() - 1, sb.length(), CLOSE_BRACE);
        // Example: for a=1 and b="x" the builder holds {"a":1,"b":"x", at this point the last
        // comma has become } and the separator ends the line.
        sb.append(LINE_SEPARATOR);

        return sb.toString();
    }
}
