/*
 * Handles the quit button. It reports event 118, destroys the anti-cheat controller and dismisses
 * the dialog, then hands the rest to a DelayedQuitTask.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.SdkProvider;

class QuitClickListener implements DialogInterface.OnClickListener {
    final QuitGame game;
    final IOperate.OnQuitGameListener listener;
    final QuitGame.ExitModel model;
    final Activity activity;

    QuitClickListener(QuitGame game, IOperate.OnQuitGameListener listener,
                      QuitGame.ExitModel model, Activity activity) {
        this.game = game;
        this.listener = listener;
        this.model = model;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EventReporter.report(118);
        SdkProvider.getInstance().getAntiCheat().destroy();
        dialog.dismiss();
        // Posts to the main looper so the listener and any forced quit run 600 ms after the
        // dismissal, on the UI thread, even if the click came from elsewhere.
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedQuitTask(this), 600L);
    }
}
