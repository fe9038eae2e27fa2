/*
 * Sends numbered events as GET requests whose query holds the user's uid params plus event_id,
 * with optional extra fields taken from a JSON text; no listener is attached to the reply.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件埋点：按事件 id 上报到点击统计接口（与 DLLTrack 同一接口）。
 */
public class EventReporter {
    private static final String REPORT_URL = "https://sdk-click1.4399api.com/c.jpg";

    public static void report(int eventId) {
        send(eventId, SdkProvider.getInstance().getUidParams());
    }

    /**
     * @param extra A JSON object in text, whose entries are sent as parameters beside the event
     *              id; text that is not a JSON object is sent as "extra".
     */
    public static void reportWithExtra(int eventId, String extra) {
        ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams();
        try {
            JSONObject json = new JSONObject(extra);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns every value into text, so {"level":5} is sent as level=5. A key
                // equal to a uid param replaces that param.
                params.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            params.put("extra", extra);
        }
        send(eventId, params);
    }

    private static void send(int eventId, ChainedMap<String, String> params) {
        // event_id is chained last, so it wins over an event_id key that came from the extra.
        Request.get().api(REPORT_URL)
                .params(params.chain("event_id", String.valueOf(eventId)))
                .commit();
    }
}
