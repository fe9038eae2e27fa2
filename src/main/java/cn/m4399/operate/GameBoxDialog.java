/*
 * Confirm dialog shown while the game box is missing. When its views are set up, it registers a
 * lifecycle callback so that returning to the manager's activity can complete activation.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class GameBoxDialog extends ConfirmDialog {

    final ActivationManager manager;

    GameBoxDialog(ActivationManager am, Activity context, AbsDialog.Builder builder) {
        super(context, builder);
        this.manager = am;
    }

    @Override
    protected void initViews() {
        manager.activity.getApplication()
                .registerActivityLifecycleCallbacks(new GameBoxLifecycle(this));
    }
}
