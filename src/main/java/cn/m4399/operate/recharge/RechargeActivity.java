/*
 * Hosts the recharge fragments. The recharge status code is reset to -1 on creation, and the
 * activity watches SdkProvider's user so it can close on any user broadcast. Recharge is cancelled
 * exactly once when the activity is destroyed.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

import java.util.Observable;
import java.util.Observer;

/**
 * The generic activity of recharge.
 */
public class RechargeActivity extends AbsActivity implements Observer {
    /**
     * Makes release idempotent, so the cancel and the unregistering happen at most once.
     */
    private boolean released;

    private void release() {
        if (!released) {
            PayDispatch.getInstance().cancelRecharge();
            released = true;
            SdkProvider.getInstance().deleteUserObserver(this);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate so the first layout already uses it.
        if (OperateCenter.getInstance().getConfig() != null) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onCreate(savedInstanceState);
        // Without an app context, the activity finishes before resetting the status or
        // registering. onDestroy still runs release, and it cancels and unregisters anyway.
        if (AlContext.appContext() == null) {
            this.finish();
            return;
        }

        // Reset the recharge status code.
        PayDispatch.getInstance().getRechargeStatus().setCode(-1);
        // Pairs with deleteUserObserver in release; once registered, any user broadcast finishes
        // the activity.
        SdkProvider.getInstance().addUserObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any UserModel argument, including a freshly emptied one, closes the recharge screen;
        // other arguments are ignored.
        if (arg instanceof UserModel) {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Forwards focus changes to the visible fragment, which the plain fragment API does not
        // receive.
        AbsFragment fragment = findVisibleFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        release();
    }
}
