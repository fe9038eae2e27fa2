// Stand-in for the Tencent face verification SDK class
// com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk: the face service is not present
// here, so initSdk reports a login failure (a WbFaceError), answered later on the main thread, and no
// camera page is shown. Only a test may set outcome: login then succeeds and the verification
// finishes with that result.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

/**
 * initSdk and startWbFaceVerifySdk each read outcome when they are called and post their answer to
 * the main thread, so a test sets outcome before the call. With outcome null, startWbFaceVerifySdk
 * also finishes, with a failed result that carries the same login error. Unlike the real SDK, the
 * activity and the Bundle of input data are ignored.
 */
public class WbCloudFaceVerifySdk {
    private static WbCloudFaceVerifySdk instance;

    /**
     * For tests only: the verification result; null answers as the absent service.
     */
    public static WbFaceVerifyResult outcome;

    private WbCloudFaceVerifySdk() {
    }

    public static synchronized WbCloudFaceVerifySdk getInstance() {
        if (instance == null) {
            instance = new WbCloudFaceVerifySdk();
        }
        return instance;
    }

    public void initSdk(Activity activity, Bundle data, final WbCloudFaceVerifyLoginListener listener) {
        final WbFaceVerifyResult result = outcome;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(unavailable());
                }
            }
        });
    }

    public void startWbFaceVerifySdk(Activity activity, final WbCloudFaceVerifyResultListener listener) {
        final WbFaceVerifyResult result = outcome != null
                ? outcome : new WbFaceVerifyResult(false, "", "", unavailable());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(result);
            }
        });
    }

    public void release() {
    }

    private static WbFaceError unavailable() {
        return new WbFaceError("login", "", "face verification service not available", "");
    }

    public static class InputData implements Serializable {
        private final String faceId;
        private final String agreementNo;
        private final String openApiAppId;
        private final String openApiAppVersion;
        private final String openApiNonce;
        private final String openApiUserId;
        private final String openApiSign;
        private final FaceVerifyStatus.Mode verifyMode;
        private final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }
}
