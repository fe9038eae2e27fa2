/*
 * Receives each periodic storage check result; a passing check does nothing, while a failing one
 * ends recording.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CheckResultListener implements AlListener<Void> {
    final PeriodicCheckTask task;

    CheckResultListener(PeriodicCheckTask task) {
        this.task = task;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (!result.success()) {
            // This must be set before stopSelf, because onDestroy reads it to decide whether to
            // show the storage warning.
            task.listener.service.storageLow = true;
            // Stop service to show suspension and storage warning.
            task.listener.service.stopSelf();
        }
    }
}
