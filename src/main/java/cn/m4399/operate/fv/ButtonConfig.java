/*
 * Holds one button's label, action name and optional popup and order ids, filled from a JSON
 * object; a null object leaves every field unchanged.
 */
package cn.m4399.operate.fv;

import org.json.JSONObject;

public class ButtonConfig {
    public String name;
    public String func;
    public String orderNo;
    public String popupId;

    void parse(JSONObject json) {
        if (null == json) return;
        name = json.optString("name");
        func = json.optString("func");
        popupId = json.optString("popup_id", "");
        orderNo = json.optString("order_no", "");
    }
}
