/*
 * Holds up to two clickable buttons, parsed as PopupConfig objects from a JSON entity's "buttons"
 * array. The text getters render a button's name as HTML, and the plain getters return the config
 * itself. All four getters return null when no button exists at that position.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entity contains buttons which will be clickable.
 */
class Entity {

    /**
     * The buttons parsed from the entity, null if none were given.
     */
    private PopupConfig[] buttons;

    /**
     * Got the rich text of the first button, which may be null.
     *
     * @return null if there is no such button or its text is empty, else the
     * html button text.
     */
    public CharSequence getFirstButtonText() {
        // A null name counts as empty, so Html.fromHtml is never called with null.
        if (buttons == null || buttons.length <= 0 || TextUtils.isEmpty(buttons[0].name)) {
            return null;
        }

        return Html.fromHtml(buttons[0].name);
    }

    public PopupConfig getFirstButton() {
        // Unlike getFirstButtonText, this returns the button even when its name is empty.
        if (buttons == null || buttons.length <= 0) {
            return null;
        }

        return buttons[0];
    }

    /**
     * Got the rich text of the second button, which may be null.
     *
     * @return null if there is no such button or its text is empty, else the
     * html button text.
     */
    public CharSequence getSecondButtonText() {
        if (buttons == null || buttons.length <= 1 || TextUtils.isEmpty(buttons[1].name)) {
            return null;
        }

        return Html.fromHtml(buttons[1].name);
    }

    public PopupConfig getSecondButton() {
        if (buttons == null || buttons.length <= 1) {
            return null;
        }

        return buttons[1];
    }

    /**
     * Parse buttons.
     *
     * @param entity the entity to be parsed.
     */
    void parseButtons(JSONObject entity) {
        // Without a "buttons" array, buttons from an earlier parse are left in place.
        JSONArray buttonsObj = entity.optJSONArray("buttons");

        if (buttonsObj == null) {
            return;
        }
        // Sized to the whole array, though the getters only read the first two positions.
        buttons = new PopupConfig[buttonsObj.length()];
        for (int i = 0, size = buttonsObj.length(); i < size; i++) {
            buttons[i] = new PopupConfig();
            buttons[i].parse2(buttonsObj.optJSONObject(i));
        }
    }
}
