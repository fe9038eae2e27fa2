/*
 * Storage dialog that records which activity and which path it is about. initViews registers a
 * StorageResumeCallback with the application, so that returning to that activity can close the
 * dialog once enough space is free. The same callback is handed to the close button's
 * DismissClickListener so it can be unregistered there.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class StorageDialog extends ActionDialog {
    final StorageSpaceChecker checker;
    final Activity activity;
    final String path;

    StorageDialog(StorageSpaceChecker checker, Activity context, AbsDialog.Builder builder, Activity activity, String path) {
        super(context, builder);
        this.checker = checker;
        this.activity = activity;
        this.path = path;
    }

    @Override
    protected void initViews() {
        final StorageResumeCallback lifecycle = new StorageResumeCallback(this);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);

        setOnClick(Res.id("m4399_ope_id_ib_close"), new DismissClickListener(this, lifecycle));
    }
}
