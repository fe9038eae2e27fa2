/*
 * Parses one UI configuration reply into public fields for dialogs and forms: texts, labels, input
 * limits, opacity, and nested button, link, law and protocol sections. isSuccess decides whether
 * the reply is usable, and parse copies the fields. parse creates every nested object itself
 * before filling it, so callers get non-null sections even when the JSON leaves them out.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface configuration information
 */
public class UiConfig implements ResponseModel {
    public boolean onlyFirst;
    public int type;
    public int sort;
    /**
     * Stays at 0.6 unless the reply has a non-empty transparency; text that is not a number makes
     * parse throw NumberFormatException.
     */
    public float transparency = 0.6f;

    public String id;// (id)
    public String title;// (Title)
    public String content;
    public String funcName;// (function name)
    public String childFunc;
    public String tips;
    public String idcardPlaceholder;
    public String namePlaceholder;
    public String labelName;//真实姓名
    public String labelIdcard;//身份证号码
    public String nameExample;
    public String idcardExample;
    public String errTips;

    public int errTipsIcon;
    public int inputNameLimit;
    public int inputIdcardLimit;

    public LinkInfo link;
    public LinkInfo authLink;
    public PopupConfig closeButton;//(close button)
    public PopupConfig button;// (button)
    public SwitchButton switchAccountButton;
    public SwitchButton paySwitchAccountButton;//(payment switching account button)
    public LawContent lawContent;
    public Protocol protocol;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success is decided by the JSONLint chain over the code and result fields of the JSON;
        // the code parameter is not consulted.
        return new JSONLint().same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        onlyFirst = (json.optInt("only_first") == 1);
        id = json.optString("id");
        childFunc = json.optString("child_func");
        title = json.optString("title");
        funcName = json.optString("funcname");
        content = json.optString("content");
        // A missing key gives an empty string here, with or without an explicit default, because
        // optString returns an empty string for a missing key.
        tips = json.optString("tips", "");
        idcardPlaceholder = json.optString("input_idcard_placeholder", "");
        namePlaceholder = json.optString("input_name_placeholder", "");
        labelName = json.optString("label_name", "");
        labelIdcard = json.optString("label_idcard", "");
        nameExample = json.optString("name_example", "");
        idcardExample = json.optString("idcard_example", "");
        sort = json.optInt("sort", 0);
        type = json.optInt("type", 0);
        errTipsIcon = json.optInt("err_tips_icon", 0);
        inputNameLimit = json.optInt("input_name_limit", 0);
        inputIdcardLimit = json.optInt("input_idcard_limit", 0);
        errTips = json.optString("err_tips", "");
        String mTransparency = json.optString("transparency");
        if (!TextUtils.isEmpty(mTransparency)) {
            transparency = Float.parseFloat(mTransparency);
        }
        link = new LinkInfo();
        JSONObject guard = json.optJSONObject("link");
        if (guard != null) {
            link.parse(guard);
        }
        authLink = new LinkInfo();
        JSONObject auLink = json.optJSONObject("aut_link");
        if (auLink != null) {
            authLink.parse(auLink);
        }
        closeButton = new PopupConfig();
        JSONObject closeButtonJson = json.optJSONObject("close_button");
        if (closeButtonJson != null) {
            closeButton.parse(closeButtonJson);
        }
        button = new PopupConfig();
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first element of buttons is parsed; any further entries are ignored.
            JSONObject optJSONObject = buttons.optJSONObject(0);
            button.parse(optJSONObject);
        }
        switchAccountButton = new SwitchButton();
        JSONObject switchAccountButtonJson = json.optJSONObject("switch_account_button");
        if (switchAccountButtonJson != null) {
            switchAccountButton.parse(switchAccountButtonJson);
        }
        paySwitchAccountButton = new SwitchButton();
        JSONObject paySwitchAccountButtonJson = json.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountButtonJson != null) {
            paySwitchAccountButton.parse(paySwitchAccountButtonJson);
        }
        lawContent = new LawContent();
        JSONObject lawContentJson = json.optJSONObject("law_content");
        if (lawContentJson != null) {
            lawContent.parse(lawContentJson);
        }
        protocol = new Protocol();
        JSONObject protocolJson = json.optJSONObject("protocol");
        // No null guard is needed because Protocol.parse returns early on null. Its booleans then
        // stay false and its strings null, unlike the true defaults used when the object exists
        // but lacks those keys.
        protocol.parse(protocolJson);
    }

    public static class SwitchButton extends PopupConfig {
        /**
         * False when the section is absent or has no show key.
         */
        public boolean show = false;

        @Override
        public void parse(JSONObject json) {
            // Returning before super.parse leaves the inherited fields at their defaults when the
            // section is missing.
            if (json == null) {
                return;
            }
            super.parse(json);
            show = json.optBoolean("show");
        }
    }

    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        private void parse(JSONObject json) {
            // An absent law_content section leaves all four strings null; keys missing inside a
            // present section become empty strings.
            if (json == null) return;
            content = json.optString("content", "");
            title = json.optString("title", "");
            url = json.optString("url", "");
            linkText = json.optString("link_txt", "");
        }
    }

    public static class Protocol {
        public String label;
        public String dialogTitle;
        public String dialogContent;
        public String dialogButton;
        public boolean dialogCloseVisible;
        public boolean autoCheck;

        private void parse(JSONObject protocol) {
            if (protocol == null) return;
            label = protocol.optString("label", "");
            dialogTitle = protocol.optString("dialog_title", "");
            dialogContent = protocol.optString("dialog_content", "");
            dialogButton = protocol.optString("dialog_button", "");
            // These two default to true only inside an existing protocol object.
            dialogCloseVisible = protocol.optBoolean("dialog_close_visible", true);
            autoCheck = protocol.optBoolean("auto_check", true);
        }
    }
}
