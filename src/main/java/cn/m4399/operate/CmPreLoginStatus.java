/*
 * Reads a pre-login reply into a status and tells whether that status can still be used.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

class CmPreLoginStatus {
    /**
     * Default lifetime of two minutes, applied only to a successful result that has no expiry of
     * its own.
     */
    private static final int EXPIRE_MS = 1000 * 60 * 2;
    /**
     * 80104 is the fallback code, used when resultCode is missing and passed into normalizeCode.
     */
    int resultCode = 80104;
    String resultDesc, operatorType, traceId;
    long expiredAt;

    /**
     * A missing field keeps its default. An exception midway returns the fields read so far
     * instead of throwing.
     */
    static CmPreLoginStatus fromJson(JSONObject json) {
        CmPreLoginStatus status = new CmPreLoginStatus();
        try {
            status.resultCode = ResultCodeMapper.normalizeCode(json.optInt("resultCode",
                    80104), 80104);
            // A missing desc reads as the text "false", not as a boolean.
            status.resultDesc = json.optString("desc", "false");
            status.operatorType = json.optString("operatorType", "");

            // scripExpiresIn is added to the current time as milliseconds. A zero or missing value
            // leaves expiredAt at 0, and then isReady is false unless the code is 0.
            long v = json.optLong("scripExpiresIn");
            if (v != 0) {
                // scripExpiresIn 60000 makes the status usable for one minute from now. A negative
                // value puts expiredAt in the past, so isReady is false.
                status.expiredAt = System.currentTimeMillis() + v;
            } else if (status.resultCode == 0) {
                status.expiredAt = System.currentTimeMillis() + EXPIRE_MS;
            }
            status.traceId = json.optString("traceId", "");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return status;
    }

    /**
     * Ready only for code 0 and before the expiry time.
     */
    boolean isReady() {
        return resultCode == 0
                && System.currentTimeMillis() < expiredAt;
    }

    /**
     * Meant for logs; expiredAt is printed as raw epoch milliseconds.
     */
    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }
}
