/*
 * Final step of the verify chain. After the server post, it marks the result successful when the
 * reply code counts as created. It then calls the caller's StateCallback with the result's code,
 * its summary and the agreement number.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class VerifyFinishListener implements AlListener<CodeResponseModel> {
    private final SdkLoginListener loginListener;
    private final FvResult fvResult;

    VerifyFinishListener(SdkLoginListener loginListener, FvResult fvResult) {
        this.loginListener = loginListener;
        this.fvResult = fvResult;
    }

    @Override
    public void onFinished(AlResult<CodeResponseModel> result) {
        // Any other reply leaves fvResult as converted from the SDK, and the callback still fires.
        if (CodeResponseModel.isCreated(result.code())) {
            fvResult.markSuccess();
        }

        // The args' agreementNo is passed here, not an order number.
        loginListener.callback.onResult(fvResult.code, fvResult.getErrorSummary(),
                loginListener.args.agreementNo);
    }
}
