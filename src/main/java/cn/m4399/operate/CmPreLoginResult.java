/*
 * Holds the outcome of a pre-login query, read from a JSON object by fromJson. ResultCodeMapper
 * normalizes the result code, with 3 as the fallback. The token expiry arrives as a relative
 * number of seconds and is turned into an absolute time. isOk and isPreLoginAvailable each test
 * the code against different values.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class CmPreLoginResult {
    private static final int CODE_PRE_LOGIN_OK = 102101;
    private static final int CODE_PRE_LOGIN_OK_ALT = 102102;
    /**
     * Used when the response has no "tokenExpiresIn", which gives the token two minutes of life.
     */
    private static final int DEFAULT_TOKEN_EXPIRES_SECONDS = 120;

    int resultCode;
    String resultDesc;
    String authType;
    String authTypeDes;
    String token;
    String traceId;
    /**
     * Absolute expiry in epoch milliseconds, fixed at the moment of parsing.
     */
    long expiredAt;

    static CmPreLoginResult fromJson(JSONObject result) {
        CmPreLoginResult status = new CmPreLoginResult();
        status.resultCode = ResultCodeMapper.normalizeCode(result.optInt("resultCode", 3), 3);
        status.resultDesc = result.optString("desc", "");
        status.authType = result.optString("authType");
        status.authTypeDes = result.optString("authTypeDes");
        status.token = result.optString("token");
        status.traceId = result.optString("traceId");
        status.authType = result.optString("0");
        // For example, tokenExpiresIn 60 read at time T gives T + 60000; if the field is missing,
        // it gives T + 120000.
        status.expiredAt = System.currentTimeMillis() + result.optLong("tokenExpiresIn", DEFAULT_TOKEN_EXPIRES_SECONDS) * 1000;
        return status;
    }

    public boolean isOk() {
        return resultCode == 0;
    }

    public boolean isPreLoginAvailable() {
        // Only these two codes count here; code 0, which isOk accepts, is not one of them.
        return resultCode == CODE_PRE_LOGIN_OK_ALT || resultCode == CODE_PRE_LOGIN_OK;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", authType='" + authType + '\'' +
                ", authTypeDes='" + authTypeDes + '\'' +
                ", token='" + token + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}
