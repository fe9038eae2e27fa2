/*
 * Middle step of login-URL validation, holding the listener and both URLs. If the main URL
 * answered it delivers the main URL; otherwise it checks the backup URL, and
 * BackupValidateCallback delivers the final result.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ValidateCallback implements AlListener<Void> {
    final AccountWebLogin owner;
    final AlListener listener;
    final String mainUrl;
    final String backupUrl;

    ValidateCallback(AccountWebLogin owner, AlListener listener, String mainUrl, String backupUrl) {
        this.owner = owner;
        this.listener = listener;
        this.mainUrl = mainUrl;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        // Go main url for login, or backup if main url unreachable.
        if (result.success()) {
            listener.onFinished(new AlResult<>(AlResult.OK, mainUrl));
        } else {
            owner.checkUrlReachable("login.web.validate_backup", backupUrl, new BackupValidateCallback(this));
        }
    }
}
