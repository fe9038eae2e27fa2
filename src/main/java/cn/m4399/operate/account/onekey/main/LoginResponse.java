/*
 * Parsed body of the login-exchange response. isSuccess records the server code and accepts only
 * HTTP 200 with code 100 or 100001 and a non-null result. parse then fills either the uid, the
 * tokens and the first-login flag for 100, or the phone and the account list for the multi-account
 * answer. The two calls share the code field, so parse must run after isSuccess.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import cn.m4399.operate.OneKeyLoginData;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResponse implements ResponseModel {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    /**
     * Zero until isSuccess runs; optInt also gives 0 when code is absent, and isSuccess then
     * rejects the response.
     */
    private int code;
    String phone;
    final List<OneKeyLoginData> accounts = new ArrayList<>();

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        code = response.optInt("code");
        return statusCode == 200
                && (code == 100 || code == 100001)
                && !response.isNull("result");
    }

    @Override
    public void parse(JSONObject resultJSON) {
        if (code == 100) {
            uid = resultJSON.optString("uid");
            accessToken = resultJSON.optString("accessToken");
            refreshToken = resultJSON.optString("refreshToken");
            // code=100: 是否第一次登录 0-否 1-是
            register = resultJSON.optInt("register", 0) == 1;
        } else {
            // Falls back to a placeholder when the server sends no phone.
            phone = resultJSON.optString("phone", "1**********");
            final JSONArray logins = resultJSON.optJSONArray("data");

            // A missing data array leaves accounts empty. Elements that are not objects are
            // skipped below, so accounts can be shorter than the array.
            if (logins == null) {
                return;
            }

            for (int i = 0; i < logins.length(); i++) {
                JSONObject each = logins.optJSONObject(i);
                if (each == null) {
                    continue;
                }
                accounts.add(new OneKeyLoginData(
                        each.optString("uid"),
                        each.optString("username"),
                        each.optString("nick"),
                        each.optString("loginTime"),
                        each.optString("sface")
                ));
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Includes neither phone nor accounts.
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
