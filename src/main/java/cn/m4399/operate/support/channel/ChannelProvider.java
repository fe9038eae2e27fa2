/*
 * Collects the distribution ids and channel name of the installed apk from its signing block, via
 * ChannelReader, into one map and exposes the map and the channel. init reads the apk, then falls
 * back to a channel id already in the map; mergeIds and idsToJson convert the map to and from JSON
 * through JsonBuilder.
 */
package cn.m4399.operate.support.channel;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelProvider {
    private static final String KEY_APK_CHANNEL = "apkChannel";
    private static final String KEY_KWAI_CHANNEL = "kwaiChannel";

    /**
     * Shared by every reader and writer here; a later put overwrites an earlier value with the
     * same key.
     */
    private final Map<String, String> ids = new HashMap<>();
    // The distribution channel read from the apk.
    String channel = "";

    private void mergeIds(String idsJson) {
        final JSONObject json = parseJson(idsJson);

        // Each key overwrites any existing entry, and optString gives non-string values in their
        // string form.
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String next = keys.next();
            final String value = json.optString(next, "");
            ids.put(next, value);
        }
    }

    private JSONObject parseJson(String json) {
        return new JsonBuilder(json).getJson();
    }

    String idsToJson() {
        return new JsonBuilder(ids).toString();
    }

    Map<String, String> getIds() {
        return ids;
    }

    public String channel() {
        return channel;
    }

    public void init() {
        readChannelFromApk();

        // Fall back to the `channel` id when the apk carries no channel,
        // and store it under the id `apkChannel`.
        final String ourChannel = ids.remove("channel");
        if (TextUtils.isEmpty(channel) && !TextUtils.isEmpty(ourChannel)) {
            channel = ourChannel;
            ids.put(KEY_APK_CHANNEL, ourChannel);
        }
        AlLog.v("[IDS] after distribution id init: dist ids: %s， dist channel: %s", ids, channel);
    }

    void readChannelFromApk() {
        final ApplicationInfo applicationInfo = App.applicationInfo();
        if (applicationInfo == null) {
            AlLog.v("[IDS] Impossible! unable to get ApplicationInfo");
            return;
        }
        // signing block ids to read besides the channel id
        ChannelReader reader = new ChannelReader(new File(applicationInfo.sourceDir),
                -1721342362, -2012129793,
                1897018454, 1897018455, 1897018456,
                1134166016, 1896449981
        );

        AlLog.v("[IDS] read thee channel id...");
        final ChannelConfig config = reader.getChannelInfo();
        // A missing JSON payload leaves the map unchanged; a key whose value cannot be read as a
        // string is logged and skipped.
        if (config.getJson() != null) {
            final JSONObject json = config.getJson();
            for (Iterator it = json.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                try {
                    ids.put(key, config.getJson().getString(key));
                } catch (JSONException e) {
                    AlLog.wtf(e, "read distribute id failed: %s", e.getMessage());
                }
            }
        }

        final String apkChannel = config.getChannel();
        if (!TextUtils.isEmpty(apkChannel)) {
            // A non-empty apk channel replaces any earlier channel and is also stored as
            // apkChannel.
            channel = apkChannel;
            ids.put(KEY_APK_CHANNEL, apkChannel);
        }
        // Renames the key bd_vid to bdvid, keeping its value.
        if (ids.containsKey("bd_vid")) {
            final String bd_vid = ids.remove("bd_vid");
            ids.put("bdvid", bd_vid);
        }
    }
}
