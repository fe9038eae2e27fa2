/*
 * Describes one face-verification status screen: a status code, title and content text, a help
 * link and four buttons. The two-argument constructor seeds the status, the title and a default
 * primary button. parse then overlays whatever the server JSON supplies, so defaults survive only
 * where the response lacks a field.
 */
package cn.m4399.operate.fv;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyInfo {
    public boolean onlyFirst;
    public String title;

    /**
     * The value 4 matches no Key type, so a default-constructed instance shows no status image in
     * FVBaseDialog.
     */
    public int status = 4;
    public String content;

    public Link link = new Link();
    //=============button===========
    public ButtonConfig closeButton = new ButtonConfig();
    public ButtonConfig changeAccountButton = new ButtonConfig();
    public ButtonConfig primaryButton = new ButtonConfig();
    public ButtonConfig secondaryButton = new ButtonConfig();

    public FaceVerifyInfo() {
    }

    public FaceVerifyInfo(final int status, final String title) {
        this.status = status;
        this.title = title;
        // 服务端未下发操作时的默认第一个按钮
        primaryButton.name = Res.getString(status == FVStatusProvider.Key.maintain.type()
                ? Res.string("m4399_ope_quit_game") : Res.string("m4399_ope_fv_status_success_action"));
        // For example, status 0 (maintain) gives a quit-game label and "exit_game"; any other
        // status gives the success-action label and "fv_exit_popup".
        primaryButton.func = status == FVStatusProvider.Key.maintain.type() ? "exit_game" : "fv_exit_popup";
    }

    public void parse(JSONObject json) {
        if (json == null) return;
        onlyFirst = json.optInt("only_first") == 1;
        // optString yields an empty string when the field is absent, so in that case the
        // constructor's title is replaced by "".
        title = json.optString("title");
        content = json.optString("content");
        //===========切换账号=============
        JSONObject changeAccount = json.optJSONObject("btn_change_account");
        changeAccountButton.parse(changeAccount);
        //======上报内容==========
        JSONObject report = json.optJSONObject("link");
        link.parse(report);
        /*关闭按钮可能没有这个字段需要判空*/
        JSONObject closeButton = json.optJSONObject("close_button");
        this.closeButton.parse(closeButton);
        //======button========
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // Buttons are taken by position: a one-element array replaces only the primary button
            // and leaves the secondary one with null fields.
            if (buttons.length() > 0) primaryButton.parse(buttons.optJSONObject(0));
            if (buttons.length() > 1) secondaryButton.parse(buttons.optJSONObject(1));
        }

        String icon = json.optString("icon");
        if (!TextUtils.isEmpty(icon)) {
            // An unknown or absent icon leaves the status as it was.
            switch (icon) {
                case "face_detect":
                    status = FVStatusProvider.Key.limit.type();
                    break;
                case "face_detect_fail":
                    status = FVStatusProvider.Key.fail.type();
                    break;
                case "face_detect_success":
                    status = FVStatusProvider.Key.success.type();
                    break;
                case "face_detect_maintain":
                    status = FVStatusProvider.Key.maintain.type();
                    break;
            }
        }
    }

    public static class Link {
        public String name;
        public String url;
        public int forumsId;
        public int tid;

        private void parse(JSONObject json) {
            if (null == json) return;
            url = json.optString("url");
            name = json.optString("name");
            forumsId = json.optInt("forums_id");
            tid = json.optInt("tid", 0);
        }
    }
}
