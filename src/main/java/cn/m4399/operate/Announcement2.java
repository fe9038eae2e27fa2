/*
 * Fills an announcement model from one JSON object by copying server fields into plain public
 * fields, after the inherited button parsing has run. Flags become true only when their key holds
 * 1, missing strings become empty, missing longs become 0, and link and closeButton stay null
 * unless their JSON is present.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class Announcement2 extends Entity {
    public long beforeStart;
    /**
     * Default opacity, kept when the JSON has no transparency value or an empty one.
     */
    public float transparency = 0.6f;

    public String beforeStartTitle;
    public String content;
    public String tips;
    public String beforeStartFormat;
    public String beforeStartText;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public String id;
    public long beforeStartCountdown;
    public LinkInfo link;
    public PopupConfig closeButton;
    public boolean onlyFirst;
    public boolean logoutOnConfirm;
    public boolean mustConfirm;

    void parse(JSONObject announcement) {
        parseButtons(announcement);

        onlyFirst = (announcement.optInt("only_first") == 1);
        logoutOnConfirm = (announcement.optInt("do_logout") == 1);
        mustConfirm = announcement.optInt("must") == 1;

        content = announcement.optString("content");
        tips = announcement.optString("tips");
        id = announcement.optString("id");

        JSONObject linkJson = announcement.optJSONObject("link");
        if (linkJson != null) {
            link = new LinkInfo();
            link.parse(linkJson);
        }

        beforeStart = announcement.optLong("before_start");
        beforeStartFormat = announcement.optString("before_start_format");
        beforeStartTitle = announcement.optString("before_start_title");
        beforeStartCountdownTitle = announcement.optString("before_start_countdown_title");
        beforeStartCountdownFormat = announcement.optString("before_start_countdown_format");
        beforeStartCountdown = announcement.optLong("before_start_countdown");
        beforeStartText = announcement.optString("before_start_text");

        String mTransparency = announcement.optString("transparency");
        if (!TextUtils.isEmpty(mTransparency)) {
            // Text that is not a number, for example high, makes Float.parseFloat throw
            // NumberFormatException out of parse, and the fields after this point stay unset.
            transparency = Float.parseFloat(mTransparency);
        }

        // Close button is parsed only when it is to be shown
        JSONObject buttonJson = announcement.optJSONObject("close_button");
        // A close_button object with show false or without show leaves closeButton null, so
        // callers must null-check it.
        if (buttonJson == null || !buttonJson.optBoolean("show")) return;

        closeButton = new PopupConfig();
        closeButton.parse(buttonJson);
    }
}
