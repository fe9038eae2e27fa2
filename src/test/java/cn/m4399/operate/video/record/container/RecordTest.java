/*
 * Walks a full screen recording through the SDK under Robolectric: the record menu, the microphone
 * permission page, the capture consent, RecordService in the foreground, the floating widget, and
 * the saved video once the service stops. setUp keeps the game as an ActivityController so it can
 * be paused and resumed around the permission page. It also declares an AVC encoder for the
 * recorder and registers space for op_video. The test checks RecordContainer's state after each
 * step, while nextService, widget, tap and projectionGranted play the parts of the system the test
 * drives itself.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.Videos;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.storage.StorageModel;
import cn.m4399.operate.video.record.sus.RecordSuspensionController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plain screen recording from the record menu: the microphone permission and the capture consent,
 * the recording service, the floating record widget, and stopping it to save the video.
 * <p>
 * Robolectric has no screen capture service: the consent's answer carries a projection token the
 * test makes, and the device's H.264 encoder is declared here.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * A controller rather than a bare activity, so the game can be paused under the permission
     * page and resumed after it.
     */
    private ActivityController<Activity> host;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The activity Game.launch returns is not kept; from here on the game is the host built
        // below.
        Game.launch();
        host = Robolectric.buildActivity(Activity.class).setup();
        game = host.get();
        Game.initLoggedIn(game);
        // Declares one encoder: AVC up to 1920x1080, High profile level 4.1, taking its frames
        // from a Surface, so an encoder lookup for screen capture finds a match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcHigh41()})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // Registers block counts for op_video so free-space checks there get figures under
        // Robolectric.
        ShadowStatFs.registerStats(new File(game.getExternalFilesDir(null), "op_video"), 100000, 100000, 100000);
    }

    @Test
    public void recordFromTheMenuShowsTheWidgetAndStoppingSavesTheVideo() throws Exception {
        RecordHelper.startRecordIfAllowed(game);
        Game.idle();
        // The first time, the help comes before the menu.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // Picking the recording entry leaves the container in STATE_PENDING_LOAD before any
        // permission has been asked.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_record_id_entrance_recording")).performClick();
        Game.idle();
        assertEquals(RecordContainer.STATE_PENDING_LOAD, RecordContainer.getInstance().getState());

        // What the recording needs, told once; "Allow" opens the permission page over the game.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        // The game pauses as it would when the permission page covers it; its resume further down
        // is when the widget appears.
        host.pause();
        // Robolectric only records startActivity, so the page is built from the intent the game
        // started.
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(page.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The person allows the microphone, then agrees to the screen capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant goes into the shadow application before the result is delivered, so a
        // permission check made from the callback already sees it.
        page.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent consent = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        // RESULT_OK with the fake projection token answers the consent that was started for a
        // result once the microphone was granted; the page finishes after it.
        shadowOf(page.get()).receiveResult(consent, Activity.RESULT_OK, projectionGranted());
        assertTrue(page.get().isFinishing());

        // The recording service takes the projection and prepares the recorder.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, nextService());
        // The first start, with flags 0 and startId 1, runs on the intent the page sent.
        service.create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // With the projection taken, the container has moved from PENDING_LOAD to RESUMED.
        assertEquals(RecordContainer.STATE_RESUMED, RecordContainer.getInstance().getState());

        // Back in the game: the widget shows and the service starts capturing.
        page.pause().stop().destroy();
        host.resume();
        Videos.runFor(500);
        assertTrue(RecordSuspensionController.getInstance().isShowing());
        // Showing the widget has started RecordService again; that intent is delivered as startId
        // 2, and the container moves to SUSPENDED.
        service.withIntent(nextService()).startCommand(0, 2);
        assertEquals(RecordContainer.STATE_SUSPENDED, RecordContainer.getInstance().getState());

        // A tap on the widget stops the recording: the service goes and the "saved" dialog comes.
        tap(widget());
        Videos.runFor(500);
        // A non-null stopped-service intent shows that the tap asked the service to stop.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(Res.string("m4399_record_suspension_dialog_msg_save")),
                ((TextView) saved.findViewById(Res.id("m4399_component_stub_msg_view"))).getText().toString());
        // The stopped service files the video under My videos (its length: what Robolectric can't read).
        final String video = RecordContainer.getInstance().storage.prepareRecordFile(false);
        // The video path is looked up before the service goes, and its 1000 ms length is
        // registered so the filing can read it.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Destroying the controller plays the system's teardown of the stopped service, which is
        // what files the video.
        service.destroy();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RecordContainer.getInstance().storage.findByKey(video) != null;
            }
        });
        // TYPE_LOCAL marks the row as a My videos entry rather than a draft.
        assertEquals(StorageModel.TYPE_LOCAL, RecordContainer.getInstance().storage.findByKey(video).getType());
    }

    /**
     * Each call pops one recorded start, so calls must follow the order in which the starts
     * happened; an intent for any other service fails the check at once.
     */
    private static Intent nextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The widget, a window of its own over the game. */
    private static View widget() {
        // The widget is added to the window manager, not to an activity's view tree, so it is
        // searched for among all view roots by its class's simple name.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name);
            if (view.getClass().getSimpleName().equals("SuspensionWindowView")) {
                return view;
            }
        }
        throw new AssertionError("no record widget");
    }

    /**
     * Down and up at the same point and time with no move between, so the widget sees a tap, not a
     * drag.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 20, 0));
    }

    /**
     * High profile at level 4.1, consistent with the 1920x1080 format the encoder declares.
     */
    private static MediaCodecInfo.CodecProfileLevel avcHigh41() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        return level;
    }

    /** The system's answer to the capture consent: the token of a granted projection. */
    private static Intent projectionGranted() {
        Bundle extras = new Bundle();
        // The binder goes under the extra key MediaProjectionManager reads from the consent
        // result. It is a projection that is always valid and never reports a stop: callbacks are
        // ignored, and audio and normal video may be captured but secure video may not.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new IMediaProjection.Stub() {
            @Override
            public void start(IMediaProjectionCallback callback) {
            }

            @Override
            public void stop() {
            }

            @Override
            public boolean canProjectAudio() {
                return true;
            }

            @Override
            public boolean canProjectVideo() {
                return true;
            }

            @Override
            public boolean canProjectSecureVideo() {
                return false;
            }

            @Override
            public int applyVirtualDisplayFlags(int flags) {
                return flags;
            }

            @Override
            public void registerCallback(IMediaProjectionCallback callback) {
            }

            @Override
            public void unregisterCallback(IMediaProjectionCallback callback) {
            }

            @Override
            public ActivityOptions.LaunchCookie getLaunchCookie() {
                return null;
            }

            @Override
            public int getTaskId() {
                // This -1 and the null launch cookie leave the projection tied to no task.
                return -1;
            }

            @Override
            public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
            }

            @Override
            public void setTaskId(int taskId) {
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public void notifyVirtualDisplayCreated(int displayId) {
            }
        });
        return new Intent().putExtras(extras);
    }
}
