/*
 * Observer that FvShowListener registers for one shown FV dialog. When notified with a UserModel,
 * it fails the flow's listener with code 3 and the user-invalid message, then dismisses that
 * dialog. Any other argument, including null, is ignored.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.Observable;
import java.util.Observer;

class UserChangeObserver implements Observer {
    final FvShowListener owner;
    final DialogInterface dialog;

    UserChangeObserver(FvShowListener owner, DialogInterface dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The instanceof check also rejects null, so a notification without a user leaves the
        // dialog open.
        if (arg instanceof UserModel) {
            owner.listener.onFinished(new AlResult<>(3, false,
                    Res.string("m4399_ope_user_invalid")));
            dialog.dismiss();
        }
    }
}
