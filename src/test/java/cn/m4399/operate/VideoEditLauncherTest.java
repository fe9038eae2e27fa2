/*
 * Tests the clip call with a real ffmpeg. setUp launches and initialises the game, then loads the
 * ffmpeg library through FfmpegDynamicLoadHelper and requires a successful result before any test
 * runs. Each test makes or names an input file and runs processVideo through process, which blocks
 * until the result arrives, then checks success and the output.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The clip API a game calls, run by Debian's ffmpeg behind the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditLauncherTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Game.launch();
        Game.init(activity);
        // The clip runs on the ffmpeg library the SDK loads first (as the highlight recording does).
        final AtomicReference<AlResult<Void>> loaded = new AtomicReference<>();
        new FfmpegDynamicLoadHelper(activity).addFinishListener(false, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                loaded.set(result);
            }
        });
        // Blocks until the listener has stored a result. The success assertion reads it right
        // after, so the wait must come first.
        Game.await(isSet(loaded));
        assertTrue(loaded.get().success());
    }

    @Test
    public void processVideoCutsAShorterFile() throws Exception {
        // A 3-second test pattern written by Videos.make into the SDK's video folder.
        File input = Videos.make(activity, "in.mp4", 3);
        File output = new File(input.getParent(), "out.mp4");

        // Start 1000 and length 1500, so a clip of about 1.5 s is expected. The range below, 1 to
        // 2.5 s, leaves room on both sides of that.
        AtomicReference<AlResult<Void>> result = process(input, 1000, 1500, output);

        assertTrue(result.get().success());
        double seconds = Videos.duration(output);
        assertTrue("clip of " + seconds + " s", seconds > 1 && seconds < 2.5);
    }

    @Test
    public void processVideoReportsAFailedClip() throws Exception {
        // This input is never created, so the clip must fail with AlResult.BAD's code and leave no
        // output file.
        File missing = new File(activity.getExternalFilesDir(null), "missing.mp4");
        File output = new File(missing.getParent(), "out2.mp4");

        AtomicReference<AlResult<Void>> result = process(missing, 0, 1000, output);

        assertFalse(result.get().success());
        assertEquals(AlResult.BAD.code(), result.get().code());
        assertFalse(output.exists());
    }

    /**
     * Turns the asynchronous processVideo into a blocking call. The listener stores the result in
     * an AtomicReference, which Game.await polls through isSet until it is filled.
     */
    private static AtomicReference<AlResult<Void>> process(File in, long start, long length, File out)
            throws Exception {
        final AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        VideoEditLauncher.processVideo(in.getPath(), start, length, out.getPath(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> r) {
                result.set(r);
            }
        });
        Game.await(isSet(result));
        return result;
    }

    /**
     * A poll condition that is true once the reference holds any value. Both setUp and process use
     * it.
     */
    static Callable<Boolean> isSet(final AtomicReference<?> ref) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        };
    }
}
