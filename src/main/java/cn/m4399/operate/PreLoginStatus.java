/*
 * Turns a pre-login JSON reply into a code, message, access code, expiry and operator type, then
 * answers whether the status is still usable and which error text to show. Code 80104 is the
 * default whenever there is no reply or no result field.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import org.json.JSONObject;

class PreLoginStatus {

    int code = 80104;
    private String message;
    private String accessCode;
    private long expiredTime;
    String operatorType;

    static PreLoginStatus parse(String data) {
        final PreLoginStatus status = new PreLoginStatus();
        // Empty input returns the default status, with code 80104 and no message.
        if (TextUtils.isEmpty(data)) {
            return status;
        }

        try {
            final JSONObject response = new JSONObject(data);

            status.code = response.optInt("result", 80104);
            status.message = response.optString("msg", "");
            // Code -10008 replaces the server message with a localized resource string.
            if (status.code == -10008) {
                status.message = Res.getString(Res.string("m4399_login_error_over_limit"));
            }

            final JSONObject payload = response.optJSONObject("data");
            if (payload != null) {
                status.accessCode = payload.optString("accessCode");
                status.expiredTime = payload.optLong("expiredTime");
                status.operatorType = payload.optString("operatorType");
            }
        } catch (Throwable e) {
            // Parse errors are swallowed, and any fields set before the failure are kept.
            e.printStackTrace();
        }

        return status;
    }

    boolean isAvailable() {
        // This needs code 0 and an expiry still in the future in epoch milliseconds; an absent
        // expiredTime stays 0, so the status is then never available.
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }

    String errorMessage() {
        // An absent msg is stored as an empty string by optString, so it falls through to the code
        // checks.
        if (!TextUtils.isEmpty(message)) {
            return message;
        } else if (code == 80104) {
            return Res.getString(Res.string("ct_account_error_not_pre_login"));
        } else {
            return "Unknown error";
        }
    }

    @NonNull
    @Override
    public String toString() {
        // operatorType is not included in this text.
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
