/*
 * Receives the storage check made after ACTION_START. With enough space and a prepared recorder,
 * it starts the MediaRecorder and schedules periodic checks. Otherwise, or when starting fails, it
 * stops the recording suspension.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.sus.RecordSuspensionController;

import java.util.concurrent.TimeUnit;

class RecordStartListener implements AlListener<Void> {
    final RecordService service;
    final StorageSpaceChecker checker;

    RecordStartListener(RecordService service, StorageSpaceChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (result.success() && service.recorder != null) {
            try {
                // Start recording only if space checked.
                service.recorder.recorder.start();
                service.paused = false;

                // After this, a check is scheduled 5 minutes in and then every 10 minutes, at 5,
                // 15, 25 minutes and so on.
                service.getController().state = 4;

                // Start a checking task, just in case the storage runs out during recording.
                service.executor.scheduleAtFixedRate(new PeriodicCheckTask(this),
                        5, 10, TimeUnit.MINUTES);
            } catch (Exception e) {
                // A failed start stops the suspension and tells the user with a toast.
                RecordSuspensionController.getInstance().stop();
                ActivityExt.toast(Res.string("m4399_record_msg_error_recording"));

                e.printStackTrace();
            }
        } else {
            RecordSuspensionController.getInstance().stop();
        }
    }
}
