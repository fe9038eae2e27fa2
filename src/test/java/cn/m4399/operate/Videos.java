/*
 * Makes and measures real video files for the tests by running ffmpeg and ffprobe as external
 * processes, and advances the Robolectric main looper in frame-sized steps. make writes into
 * op_video under the activity's external files folder, and duration reads a file back. Both go
 * through run, which collects the tool's combined output and throws if the tool exits non-zero.
 * runFor uses neither tool.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Small real videos for the video tests, made and measured by Debian's ffmpeg and ffprobe.
 */
public final class Videos {
    private Videos() {
    }

    /**
     * A test pattern of the given length (160x120 unless given, 10 frames a second, a key frame
     * each second) in the SDK's own video folder.
     */
    public static File make(Activity activity, String name, int seconds) throws Exception {
        return make(activity, name, seconds, "160x120");
    }

    public static File make(Activity activity, String name, int seconds, String size) throws Exception {
        File dir = new File(activity.getExternalFilesDir(null), "op_video");
        // The result of mkdirs is ignored because the folder may already exist. A real failure
        // shows up when ffmpeg cannot write the file.
        dir.mkdirs();
        File file = new File(dir, name);
        // -y overwrites an older file of the same name. -g 10 at 10 frames a second gives one key
        // frame each second.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + size + ":rate=10",
                "-g", "10", "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /**
     * Lets the screen run for a while, a 16 ms frame at a time. The SDK's floating views (the
     * ball, the record widget) snap to the screen edge with a runnable that posts itself once a
     * frame until its time is up, which an idle of the paused looper would run for ever at one
     * instant.
     */
    public static void runFor(int millis) {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // The time is rounded up to whole 16 ms frames. For example, runFor(100) takes 7 steps (t
        // = 0, 16, ..., 96), so 112 ms pass on the clock.
        for (int t = 0; t < millis; t += 16) {
            ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
            // At most 100 tasks run per frame, so a runnable that reposts itself without delay
            // cannot trap the loop. Anything left over runs in the next frame.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** The length of a video in seconds. */
    public static double duration(File video) throws Exception {
        // ffprobe prints only the number, and trim drops the newline that run appends.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", video.getPath()).trim());
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout so one reader drains both, and the tool cannot block on a
        // full error pipe. The merged text is also what the exception message shows.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        // waitFor comes after reading all the output, because the stream only ends once the
        // process closes it.
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command[0] + " failed: " + out);
        }
        return out.toString();
    }
}
