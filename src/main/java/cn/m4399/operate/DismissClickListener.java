/*
 * Close-button handler for the storage dialog. It dismisses the dialog and unregisters the
 * lifecycle callback the dialog registered, so later activity resumes no longer re-check free
 * space.
 */
package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.component.ActivityLifecycle;

class DismissClickListener implements View.OnClickListener {
    final StorageDialog dialog;
    final ActivityLifecycle lifecycle;

    DismissClickListener(StorageDialog dialog, ActivityLifecycle lifecycle) {
        this.dialog = dialog;
        this.lifecycle = lifecycle;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        dialog.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
    }
}
