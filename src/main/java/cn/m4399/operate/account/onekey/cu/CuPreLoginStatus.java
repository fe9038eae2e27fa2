/*
 * Holds one Unicom pre-login reply. parse maps the SDK's JSON text into fields, and isValid
 * decides whether the reply can be reused. toLoginResult converts it for the public
 * PreLoginStatus3 API, toJson feeds error reports, and toString is what listeners receive and logs
 * show.
 */
package cn.m4399.operate.account.onekey.cu;

import android.support.annotation.NonNull;

import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

class CuPreLoginStatus {
    /**
     * 3 * 60 = 180, used when resultData carries no exp.
     */
    private static final int DEFAULT_EXP = 3 * 60;
    int resultCode;
    String resultMsg;
    int operator; // 供应商
    String fakeMobile; // 脱敏后的手机号码
    String accessCode; // 用于访问 4399 接口的 accessToken
    long exp; // 过期时间
    String seq;
    boolean newPhoneNo; // 新用户判定

    CuPreLoginStatus() {
        // Code 80104 with exp 0, so a default status never counts as valid.
        resultCode = 80104;
    }

    /**
     * Takes the code and message of a failed network result; exp stays 0, so it is invalid.
     */
    CuPreLoginStatus(AlResult<?> result) {
        resultCode = result.code();
        resultMsg = result.message();
    }

    static CuPreLoginStatus parse(String json) {
        CuPreLoginStatus result = new CuPreLoginStatus();
        try {
            JSONObject resultJson = new JSONObject(json);
            int resultCode = resultJson.optInt("resultCode");
            // The SDK's success code 100 is turned into 0, the value isValid checks. For example
            // 100 becomes 0, while 105 stays 105.
            result.resultCode = resultCode == 100 ? 0 : resultCode;
            result.resultMsg = resultJson.optString("resultMsg");
            result.seq = resultJson.optString("seq");
            JSONObject resultData = resultJson.optJSONObject("resultData");
            // Without resultData the token, masked number and operator keep their defaults and exp
            // stays 0, so the status is invalid.
            if (resultData != null) {
                result.accessCode = resultData.optString("accessCode");
                result.fakeMobile = resultData.optString("fakeMobile");
                result.exp = resultData.optLong("exp", DEFAULT_EXP);
                result.operator = resultData.optInt("operator");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that is not JSON gives code 185 with the parse-error message, whatever was read
            // before the failure.
            result.resultCode = 185;
            result.resultMsg = Res.getString(Res.string("m4399_network_error_parse"));
        }
        return result;
    }

    PreLoginStatus3 toLoginResult() {
        // Map the CU operator code to the carrier type of PreLoginStatus3
        int type;
        // Operator 1 maps to type 0, 2 to 2 and 3 to 1; any other value, including an unset 0,
        // maps to 3.
        if (operator == 1) {
            type = 0;
        } else if (operator == 2) {
            type = 2;
        } else if (operator == 3) {
            type = 1;
        } else {
            type = 3;
        }
        return new PreLoginStatus3(resultCode, type, 1, fakeMobile, newPhoneNo);
    }

    boolean isValid() {
        // exp is compared with System.currentTimeMillis, so it is read as an absolute millisecond
        // time.
        return resultCode == 0 && (System.currentTimeMillis() < exp);
    }

    String toJson() {
        JSONObject outJson = new JSONObject();
        try {
            // putOpt skips null values, so absent fields are left out of the JSON rather than
            // written as null.
            outJson.putOpt("code", resultCode);
            outJson.putOpt("msg", resultMsg);
            outJson.putOpt("seq", seq);
            JSONObject respParams = new JSONObject();
            respParams.putOpt("fakeMobile", fakeMobile);
            respParams.putOpt("accessCode", accessCode);
            respParams.putOpt("exp", exp);
            outJson.putOpt("response", respParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return outJson.toString();
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CuPreLoginStatus{");
        sb.append("resultCode=").append(resultCode);
        sb.append(", resultMsg='").append(resultMsg).append('\'');
        sb.append(", operator=").append(operator);
        sb.append(", resFakeMobile='").append(fakeMobile).append('\'');
        sb.append(", resAccessCode='").append(accessCode).append('\'');
        sb.append(", resExp=").append(exp);
        sb.append(", seq='").append(seq).append('\'');
        sb.append(", newPhoneNo=").append(newPhoneNo);
        sb.append('}');
        return sb.toString();
    }
}
