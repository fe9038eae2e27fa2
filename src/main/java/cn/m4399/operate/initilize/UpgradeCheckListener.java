/*
 * Receives the result of the upgrade check started during startup and, whatever it is, hands
 * control back to OperateInitializer.showMaintainOrContinue with the stored activity and config.
 * Only a 200 result whose data is ok shows the upgrade dialog first, and startup then waits for
 * that dialog to be dismissed.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;

class UpgradeCheckListener implements AlListener<UpgradeModel> {

    /**
     * Kept so the maintenance step can run later from a callback, after the check has returned.
     */
    final Activity activity;
    final ConfigModel configModel;

    UpgradeCheckListener(Activity activity, ConfigModel configModel) {
        this.activity = activity;
        this.configModel = configModel;
    }

    @Override
    public void onFinished(AlResult<UpgradeModel> result) {
        switch (result.code()) {
            case 200:
                // With code 200 the data decides: ok shows the upgrade dialog and resumes on
                // dismiss, anything else resumes at once.
                if (result.data().isOk()) {
                    UpgradeManager.showUpgradeDialog(result.data(), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            OperateInitializer.showMaintainOrContinue(activity, configModel);
                        }
                    });
                } else {
                    OperateInitializer.showMaintainOrContinue(activity, configModel);
                }
                break;
            // These two codes skip the dialog and continue just as a 200 result that is not ok
            // does.
            case 10501:
            case 610:
                OperateInitializer.showMaintainOrContinue(activity, configModel);
                break;
            // Any other code (a failed check) goes on as an upgrade that is not shown does; the
            // upgrade dialogs, too, go on after an unknown error (UpgradeDialogs).
            default:
                JUL.sLog.v("Quick check upgrade failed: %s", result.message());
                OperateInitializer.showMaintainOrContinue(activity, configModel);
        }

    }
}
