/*
 * Receives the bind-phone result. Only a successful result with code 0 moves on through
 * showNextStep to SwitchStepListener; anything else stops the flow silently.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SwitchListener implements AlListener<Void> {
    final LoginManager loginManager;

    SwitchListener(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (!result.success() || result.code() != 0) {
            return;
        }

        loginManager.showNextStep(new SwitchStepListener(this));
    }
}
