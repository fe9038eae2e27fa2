/*
 * Application-wide lifecycle callback tied to one StorageDialog. Each resume of the dialog's
 * activity re-checks free space for the dialog's path; once there is enough, it closes the dialog
 * and unregisters itself. Destroying that activity also unregisters the callback, and events from
 * other activities are ignored.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.component.ActivityLifecycle;

class StorageResumeCallback extends ActivityLifecycle {
    final StorageDialog dialog;

    StorageResumeCallback(StorageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        super.onActivityResumed(activity);

        if (dialog.activity == activity && dialog.checker.hasEnoughSpace(dialog.path)) {
            dialog.dismiss();
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);

        if (dialog.activity == activity)
            dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
}
