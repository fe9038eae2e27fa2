/*
 * Last step of login-URL validation. If the backup URL answered, it passes that URL to the
 * original listener; otherwise it fails with code 23 and a localized URL error message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class BackupValidateCallback implements AlListener<Void> {
    final ValidateCallback parent;

    BackupValidateCallback(ValidateCallback owner) {
        this.parent = owner;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success()) {
            parent.listener.onFinished(new AlResult<>(AlResult.OK, parent.backupUrl));
        } else {
            parent.listener.onFinished(new AlResult<String>(
                    23, false, Res.string("m4399_ope_account_url_error")));
        }
    }
}
