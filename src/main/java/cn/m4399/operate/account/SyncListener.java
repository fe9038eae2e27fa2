package cn.m4399.operate.account;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Runs after the adult check, whatever its result. It turns off anti-addiction popups for the
 * current login dialog and then checks the user.
 */
class SyncListener implements AlListener<Boolean> {
    final UserModel userModel;
    final LoginManager loginManager;

    SyncListener(LoginManager loginManager, UserModel userModel) {
        this.loginManager = loginManager;
        this.userModel = userModel;
    }

    public void onFinished(AlResult<Boolean> result) {
        // Skip redundant popups if currently in login dialog
        SdkProvider.getInstance().antiAddiction().setShowPopup(false);
        // Watch the play time of the user who logged in: the periodic heartbeat starts here
        SdkProvider.getInstance().getAntiCheat().restart(false);
        // Check adult_status and cloud extra data
        SdkProvider.getInstance().getAntiCheat().verify(userModel, new SyncResultListener(this));
    }
}
