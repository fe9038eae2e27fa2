/*
 * Holds HTTP request headers in a map. The default set carries a User-Agent built from the system
 * agent plus configured additions. add and addAll delegate to Request's helpers on that map.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Headers {
    public static final String KEY_USER_AGENT = "User-Agent";

    private HashMap<String, String> headers;

    static Headers createDefault() {
        Headers result = new Headers();
        // Only createDefault allocates the map that add and addAll work on.
        result.headers = new HashMap<>();
        return result
                .add(KEY_USER_AGENT, userAgent());
    }

    public static String userAgent() {
        String ua = System.getProperty("http.agent");
        final List<UserAgent> list = AlContext.options().userAgents;
        if (list != null && list.size() > 0) {
            // Edits apply in list order: position 0 prepends and any other position appends. Base
            // "B" with edits (0,"X"), (1,"Y"), (0,"Z") gives "Z X B Y".
            for (UserAgent edit : list) {
                if (edit.position == 0) {
                    ua = edit.text + " " + ua;
                } else {
                    ua = ua + " " + edit.text;
                }
            }
        }
        return ua;
    }

    public Headers add(String key, String value) {
        Request.putParam(headers, key, value);
        return this;
    }

    public Headers addAll(Map<String, String> headers) {
        Request.mergeParams(this.headers, headers);
        return this;
    }

    HashMap<String, String> getHeaders() {
        // Returns the live map, not a copy.
        return headers;
    }
}
