/*
 * Process-wide singleton that holds the recording state and links the recording UI to
 * RecordService. startSuspension checks permissions and registers a FfmpegLoadLifecycle once. When
 * the host activity resumes, that lifecycle loads FFmpeg if needed and then calls resumeRecording.
 * stopSuspension and reportVideoDuration end a session: they measure the file, report its length
 * and cut anything beyond the configured limit through ClipSaveTask. Service commands travel as an
 * integer extra, RecordService.KEY_ACTION, and delayed work runs on a main-looper handler.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.RecordSuspensionController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold the state.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordContainer {

    /**
     * This class itself assigns only STATE_NONE, STATE_PENDING_LOAD, STATE_RECORDING and
     * STATE_STOPPED. The state field is package-private, so other classes here also write it, as
     * FfmpegLoadListener does.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_READY = 1;
    public static final int STATE_PENDING_LOAD = 2;
    public static final int STATE_RESUMED = 3;
    public static final int STATE_SUSPENDED = 4;
    public static final int STATE_RECORDING = 5;
    public static final int STATE_STOPPED = 6;

    // Whether to dynamically load the shared library in practice.
    boolean needDynamicLoad;
    /**
     * Current STATE_ value; the constructor starts it at STATE_NONE.
     */
    int state;
    /**
     * Non-null while a FfmpegLoadLifecycle is registered. stopRecording unregisters it and resets
     * this to null, so startSuspension can register a new one.
     */
    private ActivityLifecycle lifecycleCallback;

    public static RecordContainer getInstance() {
        return INSTANCE;
    }

    /**
     * needDynamicLoad is read when the runnable runs, not when it is posted, and the service
     * receives action code 2.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void resumeRecording(final Activity activity) {
        // Delayed display of the suspension and resume of the record service.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RecordSuspensionController.getInstance().show(needDynamicLoad);
                Intent i = new Intent(activity, RecordService.class);
                i.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, i);
            }
        }, 10);
    }

    private void registerLifecycle(Activity activity) {
        lifecycleCallback = new FfmpegLoadLifecycle(this, activity);
        // Registered on the Application, so callbacks arrive for every activity;
        // FfmpegLoadLifecycle acts on resumes of the host activity only.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Checks free space in the video directory first. The record menu opens only if that check
     * succeeds; otherwise nothing more happens here.
     */
    public void prepareRecording(Activity act) {
        StorageSpaceChecker checker = new StorageSpaceChecker();
        checker.checkSpace(act, storage.getVideoDir(), new AlListener<Void>() {

            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    RecordMenu.showMenu(act);
                }
            }
        });
    }

    public void showPublishDialog(Activity activity, String path, AlListener<Void> callback) {
        PublishDialog.show8(activity, path, callback);
    }

    /**
     * Only triggers thumbnail generation for path; nothing is stored here.
     */
    public void setOutputPath(String path) {
        storage.generateThumbnails(path, 1);
    }

    public boolean isSdkSupported() {
        return Device.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean shouldShowHelp() {
        return HelpDialog.consumeFirstEnter(false);
    }

    /**
     * Returns without effect below Lollipop. fromExternal forces STATE_PENDING_LOAD. Otherwise the
     * call acts only if the state is already STATE_PENDING_LOAD or STATE_RECORDING, so starting
     * from STATE_NONE it does nothing.
     */
    public void startSuspension(Activity act, boolean needDynamicLoad, boolean fromExternal) {
        if (!isSdkSupported()) {
            return;
        }

        if (fromExternal) {
            state = STATE_PENDING_LOAD;
        }

        if (state == STATE_PENDING_LOAD || state == STATE_RECORDING) {
            // Permission
            this.needDynamicLoad = needDynamicLoad;
            new PermissionGuide().checkPermission(act);

            // Observe the host activity, registered only once.
            if (lifecycleCallback == null) {
                registerLifecycle(act);
            }
        }
    }

    /**
     * Acts only in STATE_SUSPENDED, but it always stops the suspension controller. With dynamic
     * loading it reports the duration, which sets STATE_RECORDING, and sends the suspend command
     * 200 ms later. Without dynamic loading the state is still STATE_SUSPENDED when stopRecording
     * runs, so the service is stopped and the lifecycle unregistered.
     */
    public void stopSuspension(final Activity activity) {
        if (state == STATE_SUSPENDED) {
            if (needDynamicLoad) {
                String path = storage.prepareRecordFile(false);
                reportVideoDuration(activity, path);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        suspendRecording(activity);
                    }
                }, 200);
            } else {
                stopRecording(activity, false);
            }
            ActivityExt.toast(Res.string("m4399_record_suspension_interrupt_save"));
        }

        RecordSuspensionController.getInstance().stop();
    }

    /**
     * Show the suspension and start the record service.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void launchRecordService(Activity activity) {
        // Show volatile suspension
        RecordSuspensionController.getInstance().show(true);

        // Startup service
        Intent i = new Intent(activity, RecordService.class);
        // putExtra replaces the key, so the same intent is sent first with action code 1 and then
        // with action code 2 only.
        i.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, i);

        i.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, i);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopRecording(Activity activity, boolean deleteFile) {
        // The record file is deleted whenever deleteFile is true; stopping the service and
        // unregistering happen only in STATE_SUSPENDED.
        if (deleteFile) {
            SdkFileIO.rm(storage.prepareRecordFile(false));
        }
        if (state == STATE_SUSPENDED) {
            if (lifecycleCallback != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                lifecycleCallback = null;
            }

            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void reportVideoDuration(Activity activity, final String path) {
        // Set first, so canStartRecord refuses a new recording while this report is pending.
        state = STATE_RECORDING;

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, intent);

        // Get local video duration
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // duration stays 0 if the file cannot be read or has no duration metadata, since
                // parseLong of null throws. In that case nothing is reported, clipped or
                // thumbnailed.
                long duration = 0;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    retriever.release();
                    duration = Long.parseLong(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (duration <= 0) {
                    return;
                }

                JSONObject extra = new JSONObject();
                try {
                    // Report total duration
                    extra.put("duration", String.valueOf(duration));
                    EventReporter.reportWithExtra(74, String.valueOf(extra));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // getDuration() is multiplied by 1000, so it is in seconds. Example: a 300 s limit
                // gives 300000 ms, and a 420000 ms file is clipped from 120000 for 300000 ms,
                // keeping its last 300 s.
                long available = RecordSettings.getDuration() * 1000L;
                if (duration > available) {
                    scheduleClip(path, duration - available, available);
                } else {
                    // Used only when no clip is needed; for a clipped file, ClipSaveListener
                    // generates the thumbnails from the output instead.
                    storage.generateThumbnails(path, 0);
                }

                try {
                    // Report the duration without the clipped part
                    extra.put("duration", duration > available ? String.valueOf(available) : String
                            .valueOf(duration));
                    // The same extra is sent again with duration overwritten by the kept length,
                    // 300000 in the example above.
                    EventReporter.reportWithExtra(75, String.valueOf(extra));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * The output path is reserved now, and the clip starts 1 s later on the main handler.
     */
    private void scheduleClip(String inputPath, long startMs, long lengthMs) {
        String outputPath = storage.newVideoPath();

        postDelayed(new ClipSaveTask(this, inputPath, startMs, lengthMs, outputPath), 1000);
    }

    /**
     * Refuses while the current activity is not the launch context's host activity. Otherwise it
     * allows a start only from STATE_NONE or STATE_STOPPED, and shows a toast with the reason on
     * refusal.
     */
    public boolean canStartRecord() {
        if (SdkProvider.getInstance().getActivity() != SdkProvider.getInstance().getLaunchContext().getHostActivity()) {
            ActivityExt.toast(Res.string("m4399_record_msg_current_not_support"));
            return false;
        }

        if (state == STATE_NONE || state == STATE_STOPPED) {
            return true;
        }
        ActivityExt.toast(Res.string("m4399_record_msg_already_started"));
        return false;
    }

    public void resetState() {
        // STATE_STOPPED is one of the two states from which canStartRecord allows a new start.
        state = STATE_STOPPED;
    }

    /**
     * Sends action code 4 only when dynamic loading is used; otherwise it does nothing.
     */
    final void suspendRecording(Activity act) {
        if (needDynamicLoad) {
            Intent i = new Intent(act, RecordService.class);
            i.putExtra("RecordService.KEY_ACTION", 4);
            RecordService.startServiceCompat(act, i);
        }
    }

    public void postDelayed(Runnable run, long delay) {
        mainHandler.postDelayed(run, delay);
    }

    /**
     * Bound to the main looper, so every postDelayed runnable runs on the UI thread whichever
     * thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VideoStorage storage = new VideoStorage();

    /**
     * Created eagerly when the class loads.
     */
    private static final RecordContainer INSTANCE = new RecordContainer();

    private RecordContainer() {
        state = STATE_NONE;
    }
}
