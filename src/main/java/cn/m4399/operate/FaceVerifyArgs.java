/*
 * Holds the server reply for a face verification order and converts it for the face SDK and for
 * later reporting. isSuccess runs first and stores code, and parse then reads different fields
 * depending on it. For 200 it fills the SDK session fields; for 201 it reads only a success flag.
 * buildBundle wraps toInputData with display options for starting the SDK, and toParams flattens
 * the same fields plus the flag into a string map. isComplete guards the SDK start against missing
 * values.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

/**
 * 活体检测参数
 */
public class FaceVerifyArgs implements ResponseModel {
    /**
     * A mutable static. Its value at construction becomes each instance's verifyMode until parse
     * overrides it.
     */
    public static FaceVerifyStatus.Mode DEFAULT_MODE = FaceVerifyStatus.Mode.GRADE;
    public String faceId;
    public String agreementNo;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    public String keyLicence;
    private FaceVerifyStatus.Mode verifyMode = DEFAULT_MODE;

    /**
     * Set by isSuccess and read by parse, so isSuccess must be called on the same instance first.
     * It is zero until then, which makes parse do nothing.
     */
    public int code;
    /**
     * Set only for a 201 reply and stays 0 otherwise.
     */
    public int successFlag;

    @Override
    public boolean isSuccess(int i, JSONObject response) {
        code = response.optInt("code");
        // A 201 reply succeeds without any check of the shape of result.
        if (code == 201) {
            return true;
        } else if (code == 200) {
            // A 200 reply needs a non-empty result, result.faceId and result.agreementNo. The
            // other fields are checked later by isComplete.
            boolean initValid = new JSONLint().notEmpty("result").notEmpty("result", "faceId").notEmpty("result", "agreementNo").on(response);
            if (initValid) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * options supplies the language, colour mode, and the video and voice flags. The SDK's own
     * success and failure pages are turned off.
     */
    public Bundle buildBundle(FaceVerifyOptions options) {
        Bundle data = new Bundle();
        data.putSerializable("inputData", toInputData());
        data.putString("WBFaceVerifyLanguage", options.language);
        data.putBoolean("showSuccessPage", false);
        data.putBoolean("showFailPage", false);
        data.putString("colorMode", options.color);
        data.putBoolean("videoUpload", options.recordVideo);
        data.putBoolean("playVoice", options.playVoice);
        data.putString("customerLongTip",
                "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        // 活体比对类型
        data.putString("compareType", "idCard");
        // 是否打印SDK的日志
        data.putBoolean("isEnableLog", false);
        return data;
    }

    @Override
    public void parse(JSONObject result) {
        if (code == 200) {
            faceId = result.optString("faceId");
            agreementNo = result.optString("agreementNo");
            openApiAppId = result.optString("openApiAppId");
            openApiAppVersion = result.optString("openApiAppVersion");
            openApiNonce = result.optString("openApiNonce");
            openApiUserId = result.optString("openApiUserId");
            openApiSign = result.optString("openApiSign");
            // An absent key gives GRADE. valueOf throws IllegalArgumentException for a string that
            // names no Mode constant, an empty string included.
            verifyMode = FaceVerifyStatus.Mode.valueOf(result.optString("verifyMode", "GRADE"));
            keyLicence = result.optString("keyLicence");
        } else if (code == 201) {
            successFlag = result.optInt("isSuccess");
        }
    }

    /**
     * openApiAppVersion, openApiNonce and verifyMode are not checked, so the SDK can still receive
     * empty values for those.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(openApiAppId)
                && !TextUtils.isEmpty(openApiUserId)
                && !TextUtils.isEmpty(openApiSign)
                && !TextUtils.isEmpty(keyLicence);
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(
                faceId,
                agreementNo,
                openApiAppId,
                openApiAppVersion,
                openApiNonce,
                openApiUserId,
                openApiSign,
                verifyMode,
                keyLicence);
    }

    /**
     * successFlag is sent even after a 200 reply, as 0 unless a 201 reply was parsed into this
     * instance.
     */
    public ChainedMap<String, String> toParams() {
        return new ChainedMap<String, String>()
                .chain("faceId", faceId)
                .chain("agreementNo", agreementNo)
                .chain("openApiAppId", openApiAppId)
                .chain("openApiAppVersion", openApiAppVersion)
                .chain("openApiNonce", openApiNonce)
                .chain("openApiUserId", openApiUserId)
                .chain("openApiSign", openApiSign)
                .chain("verifyMode", String.valueOf(verifyMode))
                .chain("keyLicence", keyLicence)
                .chain("isSuccess", String.valueOf(successFlag));
    }

    @NonNull
    @Override
    public String toString() {
        // Prints every field, openApiSign and keyLicence included.
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + successFlag +
                '}';
    }
}
