/*
 * One announcement read from JSON: parseJson first lets the Entity parent read the buttons, then
 * copies the plain fields.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class Announcement extends Entity {
    public String id;
    public String funcName;
    public String content;
    public String title;
    public String tips;
    public int type;
    public int sort;
    public boolean onlyFirst;

    void parseJson(JSONObject json) {
        parseButtons(json);
        // True only when only_first is exactly 1; a missing key or any other number gives false.
        onlyFirst = json.optInt("only_first", 0) == 1;
        id = json.optString("id");
        content = json.optString("content");
        funcName = json.optString("funcname");
        tips = json.optString("tips");
        title = json.optString("title");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
    }
}
