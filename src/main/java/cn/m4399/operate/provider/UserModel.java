/*
 * Holds the signed-in user's account fields, filled by parse from the "result" object of a server
 * reply once isSuccess accepts that reply. The id card fields can be updated later through change,
 * and the server field only through setServer. isValid decides whether the model counts as signed
 * in, and toUser copies a subset of the fields into a User. clear puts every field back to its
 * initial value.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The signed-in user as the server describes it. Kept by UserProvider (serialized for the next
 * auto login) and sent to its observers when it changes.
 */
public class UserModel implements ResponseModel, Serializable {
    /**
     * Text fields start as "" rather than null, so isValid and callers can use TextUtils.isEmpty
     * without null checks.
     */
    public String uid = "";
    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String phone = "";
    public String server = "";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public String vipInfo = "";
    public String level = "";

    public boolean idChecked;
    public boolean idCheckedReal;
    public boolean idCardEditable;
    public int idCardState;
    /**
     * -1 while unknown.
     */
    public int phoneBound = -1;
    /**
     * The real-name review state: 1 passed, 0 rejected, 2 rejected with a text, other values
     * under review.
     */
    public int validateState;

    /**
     * A user counts as signed in once it has an id and a login state.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /**
     * Copies only eight fields into the User; the token, avatar, greeting, vip and level stay in
     * the model.
     */
    public User toUser() {
        return new User(uid, name, nick, state, phone, idCheckedReal, idCardState, idCardEditable);
    }

    /**
     * The game server the player is on; it is sent with the device info (SERVER_SERIAL).
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Takes the id card state the server reported for the user.
     */
    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable,
                       int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    /**
     * Resets every field to the same value as its initialiser, so isValid returns false afterwards
     * and phoneBound returns to -1.
     */
    public void clear() {
        uid = state = code = name = nick = phone = server = avatar = accessToken = accountType
                = greeting = vipInfo = level = "";
        idChecked = idCheckedReal = idCardEditable = false;
        idCardState = 0;
        phoneBound = -1;
        validateState = 0;
    }

    /**
     * 100 and 200 both carry a user.
     */
    @Override
    public boolean isSuccess(int status, JSONObject raw) {
        // The code is read from the raw body, and the status argument is ignored; this local
        // variable hides the code field. For example, code 200 with a "result" object passes,
        // while code 100 with no "result" fails.
        int code = raw.optInt("code");
        return (code == 100 || code == 200) && raw.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject result) {
        // optString and optBoolean fill in "" and false for missing keys, so a partial reply still
        // leaves no null strings. server is not part of the reply and keeps its value.
        uid = result.optString("uid");
        state = result.optString("state");
        code = result.optString("code");
        name = result.optString("username");
        nick = result.optString("nick");
        phone = result.optString("bindedphone");
        avatar = result.optString("avatar");
        accessToken = result.optString("access_token");
        accountType = result.optString("account_type");
        greeting = result.optString("greeting");
        vipInfo = result.optString("vip_info");
        level = result.optString("level");

        idChecked = result.optBoolean("id_checked");
        idCheckedReal = result.optBoolean("id_checked_real");
        idCardEditable = result.optBoolean("idcard_editable");
        idCardState = result.optInt("idcard_state");
        // A missing key keeps -1, the unknown marker, rather than becoming 0.
        phoneBound = result.optInt("phone_bound", -1);
        validateState = result.optInt("validateState");
    }
}
