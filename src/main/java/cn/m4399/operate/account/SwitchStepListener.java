/*
 * Runs after the activity guard in the bind-phone flow. A failed guard stops here and an adult
 * user finishes login at once. Otherwise the account is checked again, and SwitchRetryListener
 * decides.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.AdultChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SwitchStepListener implements AlListener<Void> {
    final SwitchListener listener;

    SwitchStepListener(SwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (!result.success()) {
            return;
        }

        if (!AdultChecker.getAdult()) {
            // Check again for filled in years
            SdkProvider.getInstance().getAntiCheat().checkAccount(SdkProvider.getInstance().getUser(),
                    true, false, new SwitchRetryListener(this));
        } else {
            listener.loginManager.finishLogin();
        }
    }
}
