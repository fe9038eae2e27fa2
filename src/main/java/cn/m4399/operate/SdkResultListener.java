/*
 * Takes the face check result, frees the SDK, converts the result and reports it through the login
 * listener, then records the end on the shared tracker.
 */
package cn.m4399.operate;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

/**
 * 活检结果直接上报
 */
class SdkResultListener implements WbCloudFaceVerifyResultListener {
    final SdkLoginListener loginListener;

    SdkResultListener(SdkLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public void onFinish(WbFaceVerifyResult result) {
        // Released before reporting, so the SDK is freed before the server post starts.
        loginListener.sdk.release();
        final FvResult fvResult = FvResult.fromVerifyResult(result);
        // 上报
        loginListener.reportResult(fvResult);
        // 登记活检结果
        FaceVerifyFacade.session.onTxFaceVerifyEnd(loginListener.args, fvResult);
    }
}
