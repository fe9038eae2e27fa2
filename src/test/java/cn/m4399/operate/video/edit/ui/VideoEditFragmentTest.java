/*
 * Drives the trimming editor under Robolectric. Each test makes a source clip, opens
 * OperateActivity through VideoEditLauncher and moves a trim handle with synthetic touches. It
 * then publishes, cancels the export, leaves with a draft, or only checks the seek bar. openEditor
 * supplies what Robolectric cannot decode (player length, preview frame, free space) and fires the
 * surface callbacks by hand; drag moves a handle; ffmpegRunning watches for the export's child
 * process. Every test exports to the same output path, whose length the publish and draft checks
 * read back.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.Videos;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.StorageModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The built-in editor: trim a real video with the handles, then export it through ffmpeg to
 * publish it or to keep it as a draft.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditFragmentTest {
    private Activity game;
    /**
     * Export target under op_video in the external files dir. It is one path for all tests, and
     * the draft test registers its metadata before anything is written there.
     */
    private File output;

    @Before
    public void setUp() throws Exception {
        game = Game.launch();
        Game.init(game);
        output = new File(game.getExternalFilesDir(null), "op_video/clip.mp4");
    }

    @Test
    public void trimAndPublishExportsAShorterClip() throws Exception {
        // The length is in ms and matches the source's length, since the player otherwise has none
        // to report.
        final OperateActivity editor = openEditor(Videos.make(game, "source.mp4", 3), 3000);
        // The platform's editing tips (label-index sdk_msg_screencap) show above the video.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.findViewById(Res.id("m4399_ope_id_fl_tips")).getVisibility() == View.VISIBLE;
            }
        });
        TextView tips = editor.findViewById(Res.id("m4399_ope_id_tv_tips_text"));
        assertTrue(tips.getText().toString().startsWith("Drag the two handles"));

        VideoEditSeekBarView seekBar = editor.findViewById(Res.id("m4399_ope_id_sb_seek_bar"));
        // The start handle moves 40 px right and trims the front, so the kept span must drop below
        // the full 3 s yet stay above 0.5 s.
        drag(editor.findViewById(Res.id("m4399_ope_id_fl_slider_start")), 40);
        // Seek bar times are in ms; dividing by 1000.0 gives seconds as a double, e.g. 1800 ms
        // kept gives 1.8.
        double kept = (seekBar.getEndTime() - seekBar.getStartTime()) / 1000.0;
        assertTrue(kept > 0.5 && kept < 2.5);

        editor.findViewById(Res.id("m4399_ope_id_btn_publish")).performClick();
        // Waiting for the PublishDialog gives the export time to finish before the output's length
        // is read.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof PublishDialog;
            }
        });
        // Allows 0.5 s either way, so a kept 1.8 s passes for an output of 1.3 to 2.3 s.
        assertEquals(kept, Videos.duration(output), 0.5);
    }

    @Test
    public void cancelStopsTheExport() throws Exception {
        // A 60 s 640x480 source keeps ffmpeg busy long enough for the cancel to land while it
        // still runs; the 10 px drag leaves most of the minute to export.
        OperateActivity editor = openEditor(Videos.make(game, "long.mp4", 60, "640x480"), 60000);
        drag(editor.findViewById(Res.id("m4399_ope_id_fl_slider_start")), 10);

        editor.findViewById(Res.id("m4399_ope_id_btn_publish")).performClick();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ffmpegRunning();
            }
        });
        // The newest dialog once ffmpeg runs is taken as the progress dialog that holds the cancel
        // button.
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(Res.id("m4399_ope_id_btn_cancel")).performClick();

        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the process is gone and the progress dialog has closed.
                return !ffmpegRunning() && !progress.isShowing();
            }
        });
        assertFalse(ShadowDialog.getLatestDialog() instanceof PublishDialog);
        // A cancel is no failure: no "clip failed" toast.
        assertNotEquals(game.getString(Res.string("m4399_ope_video_clip_failed")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingATrimmedVideoSavesADraft() throws Exception {
        final OperateActivity editor = openEditor(Videos.make(game, "draft-source.mp4", 3), 3000);
        // The end handle moves 40 px left and trims the tail, so the draft must be shorter than
        // the 3 s source.
        drag(editor.findViewById(Res.id("m4399_ope_id_fl_slider_end")), -40);
        // The output's 2000 ms length is registered in advance, since Robolectric cannot read it
        // from the exported file.
        ShadowMediaMetadataRetriever.addMetadata(output.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        // Back on a trimmed clip asks whether to keep it; the positive button below is the
        // save-draft choice.
        editor.findViewById(Res.id("m4399_ope_id_ibtn_back")).performClick();
        // "Save draft"
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();

        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The editor must be finishing, and exactly one entry must sit in listPublished.
                return editor.isFinishing() && drafts() == 1;
            }
        });
        assertEquals(output.getPath(), RecordContainer.getInstance().storage.listPublished()[0].getVideoPath());
        // A length under 2.9 s shows that the file on disk is the trimmed one, not a copy of the 3
        // s source.
        assertTrue(Videos.duration(output) < 2.9);
    }

    @Test
    public void aVideoWithNoDecodableFrameStillOpens() throws Exception {
        // No preview frame: the snapshot strip gets a null bitmap and must not crash the editor.
        OperateActivity editor = openEditor(Videos.make(game, "noframe.mp4", 3), 3000, null);
        VideoEditSeekBarView seekBar = editor.findViewById(Res.id("m4399_ope_id_sb_seek_bar"));
        // No handle was moved, so the seek bar still ends at the full 3000 ms.
        assertEquals(3000, seekBar.getEndTime());
    }

    private static int drafts() {
        return RecordContainer.getInstance().storage.listPublished().length;
    }

    private static boolean ffmpegRunning() {
        // Walks every descendant of the test process, not just its direct children; a process with
        // no known command yields "" and never matches.
        Iterator<ProcessHandle> children = ProcessHandle.current().descendants().iterator();
        while (children.hasNext()) {
            if (children.next().info().command().orElse("").endsWith("ffmpeg")) {
                return true;
            }
        }
        return false;
    }

    /** Opens the editor on a video of the given length in ms, as the SDK's own callers do. */
    private OperateActivity openEditor(File input, int length) throws Exception {
        return openEditor(input, length, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
    }

    /** As above, with the given preview frame, or none if null. */
    private OperateActivity openEditor(File input, int length, Bitmap frame) throws Exception {
        // What Robolectric cannot decode: the length the player reports and a preview frame.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(input.getPath()), new ShadowMediaPlayer.MediaInfo(length, 0));
        // The frame is registered at time 0 only when one is given, so null leaves the retriever
        // with no frame for this path.
        if (frame != null) {
            ShadowMediaMetadataRetriever.addFrame(input.getPath(), 0, frame);
        }
        // Registers block counts for the source's directory so free-space queries on it get
        // figures under Robolectric.
        ShadowStatFs.registerStats(input.getParentFile(), 100000, 100000, 100000);

        VideoEditLauncher.startVideoEdit(game, input.getPath(), output.getPath());
        // Robolectric only records startActivity, so the recorded intent is popped and built into
        // the editor, which then runs with the launcher's extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        OperateActivity editor = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        // The surface is ready: the editor opens its player on it.
        SurfaceView surface = editor.findViewById(Res.id("m4399_ope_id_sv_video"));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never makes a surface, so each registered callback is told by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Game.idle();
        return editor;
    }

    /** Drags a handle of the seek bar sideways by dx pixels. */
    private static void drag(View handle, float dx) {
        // Down, move and up share one timestamp. Only x changes, from 100 to 100 + dx with y fixed
        // at 10, so a negative dx drags left.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        Game.idle();
    }
}
