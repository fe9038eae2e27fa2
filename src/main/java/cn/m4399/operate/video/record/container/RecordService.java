/*
 * Owns the screen recording as a foreground service. ACTION_START, sent by startWithPermission
 * with the capture consent, enters the foreground, builds a MediaProjection once and prepares a
 * ScreenRecorder. The MediaRecorder is started by RecordStartListener only after
 * ACTION_CHECK_STORAGE passes a space check, and that listener also schedules periodic checks on
 * the executor. ACTION_PAUSE detaches the display and stops the MediaRecorder, while ACTION_STOP
 * or a failed periodic check tears everything down. onDestroy frees the recorder and projection,
 * builds thumbnails and, when storageLow is set, shows a storage warning.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.StorageSpaceChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.sus.RecordSuspensionController;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * The intent extra holding one of the ACTION_ values below; onStartCommand ignores any other
     * value, including the -1 default.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    static final int ACTION_START = 1;
    static final int ACTION_CHECK_STORAGE = 2;
    static final int ACTION_PAUSE = 3;
    static final int ACTION_STOP = 4;
    private static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";

    /**
     * Null until the first successful start and again after stop; RecordStartListener reads it to
     * start the MediaRecorder.
     */
    ScreenRecorder recorder;

    private MediaProjection mediaProjection;
    private NotificationManager notificationManager;
    /**
     * A single-thread scheduler for storage checks. It is replaced on each ACTION_START and shut
     * down on pause, stop and destroy.
     */
    ScheduledThreadPoolExecutor executor;
    private static int notificationId;
    /**
     * Set by CheckResultListener before stopSelf; onDestroy then schedules the storage warning.
     */
    boolean storageLow;
    /**
     * True after ACTION_PAUSE has stopped the MediaRecorder; it selects how releaseRecorder frees
     * the recorder.
     */
    boolean paused;

    static void startWithPermission(Activity activity, int resultCode, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(KEY_PERMISSION_CODE, resultCode);
        intent.putExtra(KEY_PERMISSION_DATA, data);
        intent.putExtra(KEY_ACTION, ACTION_START);
        startServiceCompat(activity, intent);
    }

    static void startServiceCompat(Context context, Intent intent) {
        // From Q on, startForegroundService is used, and the service must then call
        // startForeground, which ensureForeground does on ACTION_START.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra(KEY_ACTION, -1);
            if (action == ACTION_START) {
                boolean started = startRecording(intent);
                // Created even when starting failed, so a later ACTION_PAUSE or ACTION_STOP finds
                // a non-null executor.
                executor = new ScheduledThreadPoolExecutor(1);
                if (started) {
                    paused = false;
                    // Only a successful start clears paused and sets the controller state.
                    // RecordStartListener calls recorder.recorder.start() after the space check.
                    getController().state = 3;
                }
            } else if (action == ACTION_CHECK_STORAGE) {
                StorageSpaceChecker checker = new StorageSpaceChecker();
                checker.checkSpace(SdkProvider.getInstance().getActivity(),
                        getController().storage.getVideoDir(), new RecordStartListener(this, checker));
            } else if (action == ACTION_PAUSE) {
                try {
                    // Detaching the surface before stopping the MediaRecorder ends its frame
                    // input; any failure here leaves paused false.
                    recorder.virtualDisplay.setSurface(null);
                    recorder.recorder.stop();
                    paused = true;
                    executor.shutdownNow();
                } catch (Exception ignore) {
                    paused = false;
                    ignore.printStackTrace();
                }
            } else if (action == ACTION_STOP) {
                if (recorder != null) {
                    releaseRecorder();
                    recorder = null;
                    mediaProjection.stop();
                    mediaProjection = null;
                    executor.shutdownNow();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When paused, the MediaRecorder was already stopped, so only the virtual display and recorder
     * are released. Otherwise ScreenRecorder.stop is used.
     */
    private void releaseRecorder() {
        if (paused) {
            recorder.virtualDisplay.release();
            recorder.recorder.release();
        } else {
            recorder.stop();
        }
    }

    /**
     * Returns true once a ScreenRecorder writing to a path from prepareRecordFile has been started
     * on the projection. It returns false if no projection could be made, or if setup threw, in
     * which case the service also stops itself.
     */
    private boolean startRecording(Intent intent) {
        // This runs first so the service is in the foreground before the projection is requested,
        // as newer Android versions require for media projection.
        ensureForeground();
        MediaProjection projection = obtainProjection(intent);
        if (projection != null) {
            try {
                // Resuming after a pause replaces the old recorder, so its resources are freed
                // here first.
                if (recorder != null && paused) {
                    releaseRecorder();
                }
                recorder = new ScreenRecorder(getApplicationContext())
                        .setOutputPath(getController().storage.prepareRecordFile(true))
                        .start(projection);
                // Recording errors are shown as a toast and logged with the what and extra codes;
                // service state is left as it is.
                recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        ActivityExt.toast(Res.string("m4399_record_msg_error_recording"));
                        RecordHelper.logger.e(Res.getString(Res.string("m4399_record_msg_cap_error_recording"),
                                new Object[]{what, extra}));
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the MediaProjection from the consent extras on the first call only and caches it.
     * Later starts reuse it until stop or destroy clears it.
     */
    @Nullable
    private MediaProjection obtainProjection(Intent intent) {
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            int resultCode = intent.getIntExtra(KEY_PERMISSION_CODE, -1);
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        }
        return mediaProjection;
    }

    /**
     * Runs once while notificationManager is null. It posts a notification titled with the app
     * label, falling back to a string resource if the label lookup throws, and enters the
     * foreground with it.
     */
    private void ensureForeground() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence appName = getString(Res.string("m4399_record_ntf_title_fallback"));
            try {
                appName = getPackageManager().getApplicationLabel(getApplicationInfo());
            } catch (Throwable ignore) {
                // Ignored.
            }
            // The id is random from 4399 to 13397, since nextInt(8999) gives 0 to 8998; it doubles
            // as the channel id and is cancelled in onDestroy.
            notificationId = new Random().nextInt(8999) + 4399;
            String channelId = String.valueOf(notificationId);
            Notification notification = null;
            // Below O, the notification is built without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, a notification needs a channel, which is created here with the same
                // id.
                notification = new Notification.Builder(this, channelId)
                        .setSmallIcon(Res.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(getString(Res.string("m4399_record_ntf_content")))
                        .build();
                NotificationChannel channel = new NotificationChannel(channelId, appName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            } else {
                notification = new Notification.Builder(this)
                        .setSmallIcon(Res.drawable("m4399_ope_share_gamebox_icon"))
                        .setContentTitle(appName)
                        .setContentText(getString(Res.string("m4399_record_ntf_content")))
                        .build();
            }
            startForeground(notificationId, notification);
        }
    }

    final RecordContainer getController() {
        return RecordContainer.getInstance();
    }

    /**
     * Checks the video directory synchronously and reports OK or BAD to the listener on the
     * caller's thread, which for periodic checks is the executor thread.
     */
    void checkStorage(StorageSpaceChecker checker, @NonNull final AlListener<Void> listener) {
        if (checker.hasEnoughSpace(getController().storage.getVideoDir())) {
            listener.onFinished(AlResult.OK);
        } else {
            listener.onFinished(AlResult.BAD);
        }
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            // Read before the recorder is cleared, because the thumbnail and warning steps below
            // need it.
            final String outputPath = recorder.outputPath;
            releaseRecorder();
            recorder = null;
            mediaProjection.stop();
            mediaProjection = null;
            executor.shutdownNow();

            if (SdkFileIO.accessible(outputPath)) {
                getController().storage.generateThumbnails(outputPath, 0);
            }

            if (storageLow) {
                // Stop the suspension and show the storage warning after a short delay.
                getController().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordSuspensionController.getInstance().stop();
                        // The duration is 0 when storage has no record for this output path;
                        // otherwise the latest record's duration is formatted.
                        String duration = getController().storage.formatDuration(getController().storage.findByKey(outputPath) == null
                                ? 0
                                : getController().storage.getLatest().getDuration());
                        // Wrapped in a font tag because StorageWarningDialog renders the content
                        // with Html.fromHtml.
                        String timeText = "<font color='#27c089'>" + duration + "</font>";
                        showStorageDialog(
                                SdkProvider.getInstance().getActivity(),
                                getString(Res.string("m4399_record_insufficient_storage_space_content"), timeText));
                    }
                }, 400);
            }
        }
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }

        // State 6 is kept as it is; any other state becomes 2.
        if (getController().state != 6) {
            getController().state = 2;
        }
    }

    private void showStorageDialog(@NonNull Activity activity, String content) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_insufficient_storage_space_dialog"))
                .cancelable(false)
                .positiveButton(Res.string("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        new StorageWarningDialog(this, activity, builder, content).show();
    }
}
