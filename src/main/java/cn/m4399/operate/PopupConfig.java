package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Configuration of widgets.
 */
public class PopupConfig {
    public String name;
    public String func;
    public String popupId;
    public String url;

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

    /**
     * As parse2, plus the url. A null config leaves all fields unchanged.
     */
    public void parse(JSONObject config) {
        parse2(config);
        if (null != config) {
            url = config.optString("url");
        }
    }
}
