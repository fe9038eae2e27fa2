package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Configuration of widgets.
 */
public class PopupConfig {
    public String name;
    public String func;
    public String popupId;

    /**
     * A null config leaves all fields unchanged. popupId defaults to an empty string when missing.
     */
    void parse2(JSONObject config) {
        if (null == config) {
            return;
        }
        name = config.optString("name");
        func = config.optString("func");
        popupId = config.optString("popup_id", "");
    }
}
