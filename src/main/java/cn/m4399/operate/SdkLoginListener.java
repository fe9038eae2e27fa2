/*
 * Receives the face SDK's login outcome and continues the verify chain that FaceVerifyFacade
 * started. On success it starts the face check with an SdkResultListener, which later calls
 * reportResult; on failure it reports at once. reportResult posts the result to the server with a
 * VerifyFinishListener, and that listener finally calls the stored StateCallback. The fields here
 * therefore carry the flow's context to the end.
 */
package cn.m4399.operate;

import android.app.Activity;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;

/**
 * 活体检测 登入结果
 */
class SdkLoginListener implements WbCloudFaceVerifyLoginListener {
    final FaceVerifyArgs args;
    final Activity activity;
    final WbCloudFaceVerifySdk sdk;
    final FvClient client;
    final StateCallback callback; // 原先的回调

    SdkLoginListener(FaceVerifyArgs args, Activity activity, WbCloudFaceVerifySdk sdk,
                     FvClient client, StateCallback callback) {
        this.args = args;
        this.activity = activity;
        this.sdk = sdk;
        this.client = client;
        this.callback = callback;
    }

    /**
     * Package-visible and final so SdkResultListener reports through the same path as a login
     * failure does.
     */
    final void reportResult(FvResult result) {
        FaceVerifyFacade.LOGGER.v("3.0 FaceVerify result: {0}", result);
        FaceDetectResultRequest.postResult(result, client, args, new VerifyFinishListener(this, result));
    }

    @Override
    public void onLoginSuccess() {
        // 登记登录成功
        FaceVerifyFacade.session.onTxLogin(args, FvResult.SUCCESS);

        // 登录成功后直接启动 sdk 进行活检，结果直接调用原始接口上报
        FaceVerifyFacade.LOGGER.v("2.0 FaceVerify: start wbFaceVerifySdk");
        // The check start is recorded before the SDK is started.
        FaceVerifyFacade.session.onTxFaceVerifyStart(activity);
        sdk.startWbFaceVerifySdk(activity, new SdkResultListener(this));
    }

    @Override
    public void onLoginFailed(WbFaceError wbFaceError) {
        FaceVerifyFacade.LOGGER.v("2.1 FaceVerify: onLoginFailed: {0}", wbFaceError);

        // On failure, the report is posted before the tracker records the failed login.
        final FvResult result = FvResult.fromError(wbFaceError);
        reportResult(result);
        FaceVerifyFacade.session.onTxLogin(args, result);
    }
}
