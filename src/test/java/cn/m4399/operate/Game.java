package cn.m4399.operate;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * The game's side of a test: its activity and config, the server stand-in, and waiting for the
 * SDK's callbacks, which Volley and the SDK deliver on the main looper.
 */
public final class Game {
    public static final String GAME_KEY = "115716";

    private Game() {
    }

    /**
     * Starts the server stand-in (once) and launches a plain game activity. The SDK's log
     * settings file turns its logcat handler off and its file handler on: java.util.logging makes
     * handlers through the JVM's class loader, outside Robolectric, where logcat is not there.
     */
    public static Activity launch() throws Exception {
        StubServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File log = new File(activity.getExternalFilesDir(null), "operate/log");
        log.mkdirs();
        try (FileWriter out = new FileWriter(new File(log, "logging.json"))) {
            out.write("{\"level\":\"off\",\"file_handler\":{\"level\":\"all\"}}");
        }
        return activity;
    }

    public static OperateConfig config(Activity activity) {
        return new OperateConfig.Builder(activity).setGameKey(GAME_KEY).build();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
