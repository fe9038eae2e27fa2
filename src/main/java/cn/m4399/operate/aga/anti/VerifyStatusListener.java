/*
 * Final step of the verification flow: shows the face-verify popup for the status
 * VerifyResultHandler requested, reusing the original data map.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class VerifyStatusListener implements AlListener<FaceVerifyInfo> {

    final VerifyResultHandler outer;

    VerifyStatusListener(VerifyResultHandler handler) {
        this.outer = handler;
    }

    @Override
    public void onFinished(AlResult<FaceVerifyInfo> result) {
        outer.controller.showFvPopup(result.data(), outer.data);
    }
}
