/*
 * Dialog that any broadcast of closeAction dismisses, so other code can close it without holding a
 * reference. The receiver is registered on the Application context in the constructor and
 * unregistered at the start of dismiss; the real dismissal follows 800 ms later. initViews is
 * empty, so all content comes from the builder passed in.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class CloseDialog extends ActionDialog {
    /**
     * Built once when the class is loaded, with the game key appended so each game's close
     * broadcasts stay separate; the OperateCenter config must be available by then.
     */
    public static final String closeAction =
            "close.secondary.dialog" + OperateCenter.getInstance().getConfig().getGameKey();

    private BroadcastReceiver closeReceiver;

    public CloseDialog(@NonNull Activity context, AbsDialog.Builder builder) {
        super(context, builder);
        setOwnerActivity(context);

        registerCloseReceiver(context);
    }

    private void registerCloseReceiver(Activity context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(closeAction);
        closeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            dismiss();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                };

        // From API 33 (TIRAMISU) a context-registered receiver must state its export flag; older
        // versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getApplication().registerReceiver(closeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplication().registerReceiver(closeReceiver, intentFilter);
        }
    }

    @Override
    protected void initViews() {}

    @Override
    public void dismiss() {
        // Nulling the field makes unregistering happen at most once, even if dismiss is called
        // again.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        // Dismiss after 800ms
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CloseDialog.super.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        800);
    }
}
