/*
 * Holds the title, content, once-only flag and up to two buttons for a narrative dialog, parsed
 * from JSON; a null object changes nothing.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class NarrativeConfig {
    public boolean onlyFirst;
    public String title;
    public String content;
    //=============button===========
    public ButtonConfig firstButton = new ButtonConfig();
    public ButtonConfig secondButton = new ButtonConfig();

    public void parse(JSONObject json) {
        if (json == null) return;
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        content = json.optString("content");
        //======button========
        JSONArray buttons = json.optJSONArray("buttons");
        // Buttons beyond the second are ignored, and missing positions keep empty ButtonConfigs.
        if (buttons != null) {
            if (buttons.length() > 0) firstButton.parse(buttons.optJSONObject(0));
            if (buttons.length() > 1) secondButton.parse(buttons.optJSONObject(1));
        }
    }
}
