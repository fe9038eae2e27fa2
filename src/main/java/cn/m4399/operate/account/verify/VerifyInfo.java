/*
 * Reads the verification an oauth answer demands into fields, with fallbacks so the dialog always
 * has a title and button text.
 */
package cn.m4399.operate.account.verify;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The verification an oauth answer asks for: type 2 block, 3 click, 4 web (Sm) captcha, 5 blocked
 * account (dialog only), anything else SMS.
 */
public class VerifyInfo implements Serializable {
    int type;
    String captchaData;
    String smConfig;
    String message;
    String title;
    String buttonText;
    String action;

    public void parse(JSONObject response, String message) {
        this.message = message;
        type = response.optInt("type");
        captchaData = response.optString("captcha_url");
        smConfig = response.optString("ab_id");

        JSONObject config = response.optJSONObject("config");
        if (config == null) {
            config = new JSONObject();
        }
        // Without a config title, the title falls back to the message the caller gave.
        title = config.optString("title", message);
        JSONObject btnOk = config.optJSONObject("btn_ok");
        if (btnOk != null) {
            buttonText = btnOk.optString("name");
            action = btnOk.optString("func");
        } else {
            // No btn_ok means an empty action; a missing or empty button name ends up as the
            // localized confirm text.
            action = "";
        }
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = Res.getString(Res.string("m4399_action_confirm"));
        }
    }
}
