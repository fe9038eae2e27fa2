/*
 * Builds and sends one tracking report for a DLL step. A start factory fixes the event id and
 * records the action, the track id and the start time in a JSON payload. param, setDescriptor and
 * setResult add more entries, and end sends them. report flattens the payload into the user id
 * parameters, adds the end time and sends everything as a GET query.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点。在 DLL 模块中，报告接口调用，报告加载统计等
 */
public class DLLTrack {
    static final String ACTION_CHECK = "action_check_version";
    static final String ACTION_DOWNLOAD = "action_download_apk";
    static final String ACTION_LOAD = "action_load_apk";
    static final String ACTION_CREATE = "action_create_object";
    static final String ACTION_INVOKE = "action_invoke_api";
    private static final String REPORT_URL = "https://sdk-click1.4399api.com/c.jpg";
    /**
     * Set only by start and sent as "event_id".
     */
    private int eventId;

    public static DLLTrack startCheck(String trackId) {
        return start(212, ACTION_CHECK, trackId);
    }

    public static DLLTrack startDownload(String trackId) {
        return start(213, ACTION_DOWNLOAD, trackId);
    }

    public static DLLTrack startLoadApk(String trackId) {
        return start(214, ACTION_LOAD, trackId);
    }

    public static DLLTrack startCreateObject(String trackId) {
        return start(215, ACTION_CREATE, trackId);
    }

    public static DLLTrack startInvokeApi(String trackId) {
        return start(216, ACTION_INVOKE, trackId);
    }

    /**
     * start_at and end_at are epoch milliseconds, so their difference is the step's duration in
     * ms.
     */
    private static DLLTrack start(int eventId, String action, String id) {
        DLLTrack track = new DLLTrack();
        track.eventId = eventId;

        return track.param("action", action)
                .param("track_id", id)
                .param("start_at", System.currentTimeMillis());
    }

    private void report() {
        ChainedMap body = SdkProvider.getInstance().getUidParams();
        body.put("event_id", String.valueOf(eventId));
        // Each payload value goes out through optString, so nested objects such as "result" are
        // sent as their JSON text.
        for (Iterator iter = payload.keys(); iter.hasNext(); ) {
            String key = (String) iter.next();
            body.put(key, payload.optString(key));
        }
        body.put("end_at", String.valueOf(System.currentTimeMillis()));

        Request.get().api(REPORT_URL)
                .loggable(DLL.LOG)
                .params(body)
                .commit();
    }

    /**
     * Packs the descriptor fields as strings into one map under "descriptor".
     */
    DLLTrack setDescriptor(DllChecker.ExternalDescriptor descriptor) {
        ChainedMap map = new ChainedMap();
        map.chain("sdk", descriptor.sdk)
                .chain("versionName", descriptor.versionName)
                .chain("versionCode", String.valueOf(descriptor.versionCode))
                .chain("createdAt", descriptor.createdAt)
                .chain("artMd5", descriptor.artMd5)
                .chain("artSize", String.valueOf(descriptor.artSize))
                .chain("artUrl", descriptor.artUrl)
                .chain("implApk", descriptor.versionName)
                .chain("implPkg", descriptor.implPkg)
                .chain("implClass", descriptor.implClass)
                .chain("workspace", descriptor.workspace);

        param("descriptor", map.jsonfy());
        return this;
    }

    /**
     * Records the result and sends the report in one step; each call sends one request.
     */
    public void end(AlResult<?> result) {
        setResult(result).report();
    }

    DLLTrack setResult(AlResult<?> result) {
        // A JSONException is printed and the track is still returned for chaining.
        try {
            ChainedMap map = new ChainedMap();
            map.chain("code", String.valueOf(result.code()))
                    .chain("success", String.valueOf(result.success()))
                    .chain("message", result.message());

            payload.putOpt("result", map.jsonfy());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public DLLTrack param(String name, Object item) {
        try {
            // String.valueOf turns a null item into the text "null". A null name makes putOpt skip
            // the entry.
            payload.putOpt(name, String.valueOf(item));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public DLLTrack param(ChainedMap<String, String> items) {
        try {
            // Entries are copied as given; putOpt skips any entry with a null key or value.
            for (Map.Entry<String, String> entry : items.entrySet())
                payload.putOpt(entry.getKey(), entry.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Field initializers run before any constructor body, so payload exists by the time start
     * calls param, even though it is declared last.
     */
    private final JSONObject payload = new JSONObject();
}
