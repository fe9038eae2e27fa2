/*
 * Receives the repeated account check from SwitchStepListener. It finishes login for any result
 * that AccountResultChecks does not mark as code 203; for 203 the flow stops here.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SwitchRetryListener implements AlListener<PopupConfig2> {
    final SwitchStepListener step;

    SwitchRetryListener(SwitchStepListener step) {
        this.step = step;
    }

    @Override
    public void onFinished(AlResult<PopupConfig2> result) {
        if (!AccountResultChecks.isCode203(result)) {
            step.listener.loginManager.finishLogin();
        }
    }
}
