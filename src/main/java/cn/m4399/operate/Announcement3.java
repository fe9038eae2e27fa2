/*
 * Fills an announcement from a JSON object: content and id, link details through LinkInfo, an
 * optional "final" block giving an expiry time and text, and button settings taken from the
 * "buttons" array. Optional parts that are missing leave their defaults in place.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcement3 {
    /**
     * Stays -1 when the "final" object is absent or has no "time" entry.
     */
    public long expireTime = -1;
    public String expireText;
    // Main data
    public String content;
    public String id;
    public LinkInfo link;
    // Only the first entry of "buttons" is parsed
    public PopupConfig buttons;

    void parse(JSONObject dataLayer) {
        content = dataLayer.optString("content");
        id = dataLayer.optString("id");

        JSONObject linkLayer = dataLayer.optJSONObject("link");
        // A LinkInfo is always created, even when "link" is absent and linkLayer is null.
        link = new LinkInfo();
        link.parse(linkLayer);

        JSONObject lastLayer = dataLayer.optJSONObject("final");
        if (lastLayer != null) {
            expireTime = lastLayer.optLong("time", -1);
            expireText = lastLayer.optString("text", "");
        }

        // Always created, so buttons is never null after parse, even when the array is missing.
        buttons = new PopupConfig();
        JSONArray btnsLayer = dataLayer.optJSONArray("buttons");
        if (btnsLayer != null) {
            buttons.parse2(btnsLayer.optJSONObject(0));
        }
    }
}
