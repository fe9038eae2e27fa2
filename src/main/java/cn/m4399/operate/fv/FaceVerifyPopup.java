/*
 * Holds a one-button popup parsed from JSON, with a close button and only the first entry of the
 * buttons array.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyPopup {
    public boolean onlyFirst;
    public String title;
    public String content;
    public ButtonConfig closeButton;
    public ButtonConfig button;

    /**
     * The json argument must be non-null. Both button objects are recreated on each call, so
     * values from an earlier parse never carry over.
     */
    public void parse(JSONObject json) {
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        closeButton = new ButtonConfig();
        JSONObject close = json.optJSONObject("close_btn");
        if (null != close) closeButton.parse(close);
        JSONArray buttons = json.optJSONArray("buttons");
        button = new ButtonConfig();
        if (null != buttons && buttons.length() > 0) button.parse(buttons.optJSONObject(0));
    }
}
