package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.video.record.sus.RecordSuspensionController;

/**
 * Lifecycle callback that resumes recording when the host activity resumes, loading the
 * FFmpeg library first if needed, and suspends or stops recording when an activity pauses.
 */
class FfmpegLoadLifecycle extends ActivityLifecycle {

    final Activity hostActivity;
    final RecordContainer container;

    boolean loading;

    FfmpegLoadLifecycle(RecordContainer container, Activity hostActivity) {
        this.container = container;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Acts only for the registered host activity and only in STATE_RESUMED.
        if (container.state == RecordContainer.STATE_RESUMED && activity.equals(hostActivity)) {
            if (container.needDynamicLoad) {
                // Start loading only once at a time.
                if (!loading) {
                    loading = true;
                    // The load result arrives through FfmpegLoadListener, which resumes recording
                    // or falls back to pending load.
                    new FfmpegDynamicLoadHelper(hostActivity)
                            .addFinishListener(new FfmpegLoadListener(this));
                }
            } else {
                container.resumeRecording(hostActivity);
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Any activity pausing, not only the host, suspends an active recording.
        if (container.state == RecordContainer.STATE_RECORDING) {
            container.suspendRecording(activity);
            RecordSuspensionController.getInstance().stop();
        }

        // This is a separate if and is not reached from the branch above, because suspendRecording
        // does not change state.
        if (container.state == RecordContainer.STATE_SUSPENDED) {
            container.stopSuspension(activity);
        }
    }
}
