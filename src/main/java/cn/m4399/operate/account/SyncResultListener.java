/*
 * Handles the anti-cheat verification started by SyncListener. A valid user with no extra data,
 * while no anti-cheat view is visible, continues to checkBindPhone. A failed login shows its
 * message. A stored switch callback is told OK when the user is valid or the code is 203.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SyncResultListener implements AlListener<PopupConfig2> {
    final SyncListener listener;

    SyncResultListener(SyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<PopupConfig2> result) {
        // Unless the user is valid the login flow ends here, and the popups held back show now.
        if (!AccountResultChecks.isUserValid(result)) {
            // finishLogin is reached only through the valid-user path and re-enables popups
            // itself, so every other outcome re-enables them here.
            SdkProvider.getInstance().getAntiCheat().setShowPopup(true);
        }
        // 独立校验失败，单独提示校验原因
        if (AccountResultChecks.isLoginFailed(result)) {
            ActivityExt.toast(result.message());
        } else if (AccountResultChecks.isUserValid(result)) {
            // 校验集成服务端返回的 extra 数据结果，且成功，同时防止多个页面导航生效
            final boolean isEmpty = !SdkProvider.getInstance().getAntiCheat().isVisible();

            // 无问题，继续绑定流程
            if (!AccountResultChecks.hasExtraData(result) && isEmpty) {
                listener.loginManager.checkBindPhone();
            }

            // 存在切换监听，且非 203，通知切换成功
            if (null != listener.loginManager.switchCallback) {
                listener.loginManager.switchCallback.onFinished(AlResult.OK);
            }
        } else {
            // 存在切换监听，校验失败，但为 203，通知切换成功
            if (null != listener.loginManager.switchCallback && AccountResultChecks.isCode203(result)) {
                listener.loginManager.switchCallback.onFinished(AlResult.OK);
            }
            // 校验失败，但不是 203，不通知
        }
    }
}
