/*
 * Sends the fetched status back into FvActionHandler.showFvDialog. popup is true only when the
 * stored payment code was 200, so an exit_popup on the new dialog can report OK instead of the
 * precondition failure.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class FvPayResultListener implements AlListener<FaceVerifyInfo> {
    final FvPayCallback callback;
    /**
     * Payment result code from FvPayCallback, read as this.result because onFinished's parameter
     * has the same name.
     */
    final int result;

    FvPayResultListener(FvPayCallback callback, int result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void onFinished(AlResult<FaceVerifyInfo> result) {
        callback.owner.showFvDialog(callback.activity, result.data(),
                callback.narrative, this.result == 200,
                callback.listener);
    }
}
