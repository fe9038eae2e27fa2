/*
 * Parses a byte array as UTF-8 JSON text and serves its fields as strings. Null or unparseable
 * input yields an empty object, so the getters never see a failed parse.
 */
package cn.m4399.operate.support.channel;

import org.json.JSONObject;

/**
 * Channel information parsed from raw JSON bytes.
 */
class ChannelConfig {

    private final JSONObject json;

    ChannelConfig(byte[] config) {
        if (null == config) {
            json = new JSONObject();
            return;
        }

        JSONObject tmp;
        try {
            tmp = new JSONObject(new String(config, ApkSigningBlocks.UTF_8));
        } catch (Exception ignored) {
            tmp = new JSONObject();
        }
        json = tmp;
    }

    JSONObject getJson() {
        return json;
    }

    String getChannel() {
        return getString("channel");
    }

    /**
     * A missing key gives "". Any other value is rendered with toString, so a number 7 becomes "7"
     * and a JSON null becomes "null".
     */
    String getString(String key) {
        String result = "";
        Object obj = json.opt(key);
        if (obj != null) {
            result = obj.toString();
        }
        return result;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
