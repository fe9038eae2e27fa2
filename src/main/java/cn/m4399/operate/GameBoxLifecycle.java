/*
 * Lifecycle callback that reacts only to the manager's activity. On resume with the game box
 * available, it starts activation, closes the dialog and unregisters itself; on destroy, it only
 * unregisters.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.component.ActivityLifecycle;

class GameBoxLifecycle extends ActivityLifecycle {
    final GameBoxDialog dialog;

    GameBoxLifecycle(GameBoxDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * 回到页面时若游戏盒已可用，则完成激活并关闭对话框
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (dialog.manager.activity == activity &&
                dialog.manager.isGameBoxAvailable()) {
            // start reports success first, which already dismisses the dialog if it is showing.
            // Unregistering afterwards makes this branch run only once.
            dialog.manager.start();
            dialog.dismiss();
            dialog.manager.activity.getApplication()
                    .unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (dialog.manager.activity == activity) {
            dialog.manager.activity.getApplication()
                    .unregisterActivityLifecycleCallbacks(this);
        }
    }
}
