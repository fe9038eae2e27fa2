/*
 * Turns the authentication API reply into a result code, the dialog texts and the button specs,
 * and picks a buttonMode from the mix of buttons. isSuccess gates the reply, then parse maps the
 * server status to a listener code and reads the optional config object. Button objects become
 * ButtonSpec (name and func) or ButtonInfo (which adds up to two links). AuthDialog and
 * Authenticator read the fields directly.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthResponse implements ResponseModel {
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;
    static final int MODE_FOUR = 4;
    /**
     * An alias, so MODE_FIVE and MODE_FOUR compare equal wherever buttonMode is checked.
     */
    static final int MODE_FIVE = MODE_FOUR;

    int status;
    String title;
    String content;
    String tips;
    ButtonSpec skipBtn;
    ButtonInfo otherLink;
    ButtonSpec closeBtn;
    ButtonInfo primaryBtn;

    int buttonMode;

    /**
     * Server status 1 maps to 50 and 2 maps to 54; anything else maps to 51, including a missing
     * status, which optInt reads as 0.
     */
    private int toResultCode(int status) {
        if (status == 1) {
            return 50;
        } else if (status == 2) {
            return 54;
        } else {
            return 51;
        }
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject content) {
        // The reply counts only with HTTP 200 and when the JSONLint checks on the code and result
        // fields also pass.
        return statusCode == 200
                && new JSONLint().same(200, "code")
                .notEmpty("result").on(content);
    }

    @Override
    public void parse(JSONObject result) {
        status = toResultCode(result.optInt("status"));
        // This default stays in place when config is absent; in that case every text and button
        // stays null.
        buttonMode = MODE_FIVE;

        JSONObject config = result.optJSONObject("config");
        if (config == null) {
            return;
        }

        title = config.optString("title");
        content = config.optString("content");
        tips = config.optString("tips");
        skipBtn = parseBtnSpec(config.optJSONObject("btn_skip"));
        otherLink = parseBtnComplex(config.optJSONObject("other_link"));
        closeBtn = parseBtnSpec(config.optJSONObject("btn_x"));

        JSONArray buttons = config.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first entry of buttons is used as the primary button.
            primaryBtn = parseBtnComplex(buttons.optJSONObject(0));
        }

        // Later checks override earlier ones. For example, status 54 with a close primary button
        // gives MODE_ONE; a primary button with two urls gives MODE_THREE whatever the status; and
        // any other_link forces MODE_FIVE.
        buttonMode = MODE_TWO;
        if (primaryBtn != null) {
            if (status == 54) {
                if (primaryBtn.isClose()) {
                    buttonMode = MODE_ONE;
                } else {
                    buttonMode = MODE_FIVE;
                }
            }
            if (primaryBtn.hasSecondLink()) {
                buttonMode = MODE_THREE;
            }
        }
        if (otherLink != null) {
            buttonMode = MODE_FIVE;
        }
    }

    ButtonSpec parseBtnSpec(JSONObject info) {
        if (info != null) {
            ButtonSpec bs = new ButtonSpec();
            bs.name = info.optString("name");
            bs.func = info.optString("func");
            return bs;
        }
        return null;
    }

    ButtonInfo parseBtnComplex(JSONObject button) {
        if (button == null) {
            return null;
        }

        ButtonInfo bi = new ButtonInfo();
        bi.name = button.optString("name");
        bi.func = button.optString("func");

        // Close buttons never get links, so isClose buttons always report hasSecondLink false.
        if (!"close".equals(bi.func)) {
            JSONArray urls = button.optJSONArray("url");
            if (urls != null) {
                // Only the first two url entries are read; any further ones are ignored.
                int count = urls.length();
                if (count > 0) {
                    JSONObject link = urls.optJSONObject(0);
                    bi.firstLink = new Link(link.optString("type"), link.optString("value"));
                }
                if (count > 1) {
                    JSONObject link = urls.optJSONObject(1);
                    bi.secondLink = new Link(link.optString("type"), link.optString("value"));
                }
            }
        }
        return bi;
    }

    static class Link {
        String type;
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    static class ButtonSpec {
        String name;
        String func;
    }

    static class ButtonInfo extends ButtonSpec {
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @NonNull
        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    boolean hasSkip() {
        return skipBtn != null;
    }
}
