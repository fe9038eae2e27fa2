/*
 * Turns a face-verification library's outcome into one result with a numeric code, a success flag
 * and string details. fromVerifyResult maps a missing result to 422, sends a failed one through
 * fromError, and maps a passed one to 200 with live rate and similarity. fromError uses 422 for a
 * missing error; otherwise it uses the error's own code when that code is numeric, else 421. All
 * string fields start empty.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class FvResult implements FaceVerifyOutcome {

    /**
     * Shared instance with code 0 and success true, unlike the 200 that fromVerifyResult sets on
     * success.
     */
    static FvResult SUCCESS = new FvResult(0, true);

    public int code;
    private boolean success;

    public String liveRate = "";
    public String similarity = "";
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";

    private FvResult() {
    }

    private FvResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    static FvResult fromVerifyResult(@Nullable WbFaceVerifyResult verifyResult) {
        FvResult fvResult = new FvResult();
        if (verifyResult == null) {
            fvResult.success = false;
            fvResult.code = 422;
            // The same dummy error text is used when the library gives no result or no error.
            fvResult.errorDesc = Res.getString(Res.string("fv_error_3rd_dummy"));
        } else if (!verifyResult.isSuccess()) {
            return fromError(verifyResult.getError());
        } else {
            fvResult.code = 200;
            fvResult.success = true;
            fvResult.liveRate = verifyResult.getLiveRate();
            fvResult.similarity = verifyResult.getSimilarity();
        }

        return fvResult;
    }

    static FvResult fromError(@Nullable WbFaceError error) {
        FvResult fvResult = new FvResult();
        fvResult.success = false;
        if (error == null) {
            fvResult.code = 422;
            fvResult.errorDesc = Res.getString(Res.string("fv_error_3rd_dummy"));
        } else {
            fvResult.errorDomain = error.getDomain();
            fvResult.errorCode = error.getCode();
            fvResult.errorDesc = error.getDesc();
            fvResult.errorReason = error.getReason();

            fvResult.code = 421;
            try {
                // For example, an error code of "15" sets code to 15, while a non-numeric or null
                // code leaves 421.
                fvResult.code = Integer.parseInt(error.getCode());
            } catch (Throwable ignore) {
                // Keep 421 when the error code is not numeric.
            }
        }

        return fvResult;
    }

    /**
     * Turns any result into a success: it sets code 200 and the flag, and clears the description.
     * Domain, code string and reason are left as they were.
     */
    public void markSuccess() {
        code = 200;
        success = true;
        errorDesc = "";
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorSummary() {
        if (success)
            return "OK";

        // Joins the non-empty parts with ":" in the order domain, code, description, reason. For
        // example, domain "A", an empty code, description "B" and reason "C" give "A:B:C"; if all
        // parts are empty the result is "".
        String[] ef = new String[]{errorDomain, errorCode, errorDesc, errorReason};
        StringBuilder sb = new StringBuilder();
        for (String e : ef) {
            if (TextUtils.isEmpty(e))
                continue;
            if (sb.length() != 0) {
                sb.append(":");
            }
            sb.append(e);
        }
        return sb.toString();
    }

    boolean hasDomainAndCode() {
        return !TextUtils.isEmpty(errorDomain) && !TextUtils.isEmpty(errorCode);
    }

    /**
     * The numeric code is not included, and success is written as the string true or false.
     */
    public ChainedMap<String, String> toChainedMap() {
        return new ChainedMap<String, String>()
                .chain("isSuccess", String.valueOf(success))
                .chain("liveRate", liveRate)
                .chain("similarity", similarity)
                .chain("errorDomain", errorDomain)
                .chain("errorCode", errorCode)
                .chain("errorDesc", errorDesc)
                .chain("errorReason", errorReason);
    }

    @NonNull
    @Override
    public String toString() {
        return "FvResult{" +
                "code=" + code +
                ", success=" + success +
                ", liveRate='" + liveRate + '\'' +
                ", similarity='" + similarity + '\'' +
                ", errorDomain='" + errorDomain + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }
}
