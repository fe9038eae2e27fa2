/*
 * Holds a link's url, name, forums_id and tid read from JSON; a null object changes nothing, and
 * missing keys give "" or 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class LinkInfo {
    public String url;
    public String name;
    public int forumsId;
    public int tid;

    public void parse(JSONObject object) {
        if (object == null) {
            return;
        }
        url = object.optString("url");
        name = object.optString("name", "");
        forumsId = object.optInt("forums_id");
        tid = object.optInt("tid", 0);
    }
}
