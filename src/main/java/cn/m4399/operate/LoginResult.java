/*
 * Parses a JSON login response into a result code, message and request id, plus an access code,
 * auth code, expiry time and operator type read from a nested data object. isSuccess is true only
 * when the code is 0. A missing result field, an empty response or unparseable JSON all leave the
 * code at 80101.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResult {

    private int code;
    private String message;
    // 获取登录token(accessCode)
    String accessCode;
    // 授权码
    String authCode;
    // 失效时间
    private String expiredTime;
    // 运营商类型
    private String operatorType;
    // 请求id
    private String reqId;

    /**
     * Never returns null: an empty response or malformed JSON yields a result whose code is 80101,
     * which isSuccess reports as a failure.
     */
    static LoginResult parse(String response) {
        LoginResult result = new LoginResult();

        if (TextUtils.isEmpty(response)) {
            result.code = 80101;
            return result;
        }

        try {
            JSONObject json = new JSONObject(response);
            // Example: {"result":0,"data":{"accessCode":"a"}} gives code 0, accessCode "a", and
            // empty strings for the other data fields.
            result.code = json.optInt("result", 80101);
            result.message = json.optString("msg", "");
            result.reqId = json.optString("reqId");
            JSONObject data = json.optJSONObject("data");
            // Without a data object the four data fields stay null, not empty strings.
            if (data != null) {
                result.accessCode = data.optString("accessCode", "");
                result.authCode = data.optString("authCode", "");
                result.expiredTime = data.optString("expiredTime", "");
                result.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only the JSONObject constructor can throw here, since the opt getters do not, so
            // every field except code is still unset.
            result.code = 80101;
        }

        return result;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return code == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "CtLoginResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessToken='" + accessCode + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}
