/*
 * Test harness shared by every test in the package: it starts the stub server, launches a bare
 * activity, builds the test config, inits the SDK and records what its listeners heard. Everything
 * the SDK delivers arrives on Robolectric's paused main looper, so a test makes progress only by
 * calling idle or await, which run posted tasks and poll a condition. A typical test calls launch,
 * then init or initLoggedIn, then awaits listener fields, which are volatile and null until their
 * callback has run. StubServer.settings and StubServer.calls are static and shared, so a test sets
 * settings before the call that reads them.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileWriter;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

/**
 * The game's side of a test: its activity and config, the server stand-in, and waiting for the
 * SDK's callbacks, which Volley and the SDK deliver on the main looper.
 */
public final class Game {
    /**
     * This is the game key in every config built by config(Activity); the config-error test
     * expects it in the quit dialog's title.
     */
    public static final String GAME_KEY = "115716";

    private Game() {
    }

    /**
     * Starts the server stand-in (once) and launches a plain game activity. The SDK's log
     * settings file turns its logcat handler off and its file handler on: java.util.logging makes
     * handlers through the JVM's class loader, outside Robolectric, where logcat is not there.
     */
    public static Activity launch() throws Exception {
        startServer();
        // setup drives the activity through create, start and resume, so it is ready to host
        // dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File log = new File(activity.getExternalFilesDir(null), "operate/log");
        log.mkdirs();
        try (FileWriter out = new FileWriter(new File(log, "logging.json"))) {
            out.write("{\"level\":\"off\",\"file_handler\":{\"level\":\"all\"}}");
        }
        return activity;
    }

    /** Starts the server stand-in, waiting while another test run on this machine holds its port. */
    private static void startServer() throws Exception {
        // Retries for up to 15 minutes. A BindException after that deadline is rethrown, and any
        // other exception ends the loop at once.
        long end = System.currentTimeMillis() + 15 * 60 * 1000;
        while (true) {
            try {
                StubServer.start();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                // Waits half a second between bind attempts.
                Thread.sleep(500);
            }
        }
    }

    public static OperateConfig config(Activity activity) {
        return new OperateConfig.Builder(activity).setGameKey(GAME_KEY).build();
    }

    /** What the game's init listener heard. */
    public static final class Init implements OperateCenter.OnInitGlobalListener {
        /** Null until onInitFinished came. */
        public volatile Boolean success;
        /**
         * Null until onInitFinished runs. It is safe to read once success is seen non-null, since
         * success is written after it.
         */
        public User user;

        @Override
        public void onInitFinished(boolean success, User user) {
            this.user = user;
            this.success = success;
        }

        @Override
        public void onSwitchUserAccountFinished(boolean switchAccount, User newAccount) {
        }

        @Override
        public void onUserAccountLogout(boolean switching) {
        }
    }

    /** What a game's OpeResultListener heard. */
    public static final class Heard implements OpeResultListener {
        /** Null until onResult came. */
        public volatile Integer code;
        public volatile String message;

        @Override
        public void onResult(int code, String message) {
            this.message = message;
            // code is set after message, so a reader that sees code also sees the message.
            this.code = code;
        }

        /** Returns once onResult came. */
        public Heard await() throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return code != null;
                }
            });
            return this;
        }
    }

    /** Sets the test config and inits the SDK as a game does; returns once onInitFinished came. */
    public static Init init(Activity activity) throws Exception {
        return init(activity, config(activity));
    }

    /** Inits with the given config, as init(Activity) does. */
    public static Init init(Activity activity, OperateConfig config) throws Exception {
        // The config is set before init, since init reads it.
        OperateCenter.getInstance().setConfig(config);
        final Init init = new Init();
        OperateCenter.getInstance().init(activity, init);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return init.success != null;
            }
        });
        return init;
    }

    /**
     * Inits with a valid saved user: one the server stand-in knows as signed in, put where the
     * SDK's start-up reads it (its serialized UserModel, through SdkProvider.saveUser), so init
     * goes through the oauth round trip to onInitFinished(true, user).
     */
    public static Init initLoggedIn(Activity activity) throws Exception {
        saveSignedInUser(activity);
        return init(activity);
    }

    /** Saves the valid user that initLoggedIn starts with, for a test that inits by itself. */
    public static void saveSignedInUser(Activity activity) throws Exception {
        UserModel user = new UserModel();
        user.uid = "10001";
        // The state string is the key the stub server looks the session up by, here
        // "session.state-10001".
        user.state = "state-" + user.uid;
        user.name = "player" + user.uid;
        user.nick = "Player " + user.uid;
        StubServer.settings.put("session." + user.state, new JSONObject()
                .put("uid", user.uid).put("username", user.name).put("nick", user.nick)
                .put("access_token", "token-" + user.uid).put("adult", true));
        // The SDK's store needs its context, which the first start-up task sets up (once).
        SdkInitializer.getInstance().setConfig(config(activity));
        SdkInitializer.getInstance().start(activity);
        SdkProvider.getInstance().saveUser(user);
    }

    /** The dialog shown last, or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Idles until a dialog of this type is showing (the last shown, if several); returns it. */
    public static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        final Dialog[] found = {null};
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Walks every shown dialog and keeps overwriting found, so the last matching
                // dialog that is still showing wins; hidden ones are skipped.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (type.isInstance(d) && d.isShowing()) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        // The cast cannot fail, since only instances of type are kept.
        return type.cast(found[0]);
    }

    /** Idles until a showing dialog holds a view of this id name (Res.id); returns the last such. */
    public static Dialog awaitDialog(final String viewId) throws Exception {
        final Dialog[] found = {null};
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && d.findViewById(Res.id(viewId)) != null) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Taps the view the dialog's layout holds under this id name, and runs what that posts. */
    public static void click(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
        idle();
    }

    /**
     * Runs what is due on the main looper. An animation that re-posts itself at once (the
     * floating ball's snap) would keep the paused clock's looper busy for ever: after a hundred
     * tasks the clock moves on one frame, as a device's would.
     */
    public static void idle() {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // Caps the work at 600 frames of 100 tasks each, so a looper that never drains stops after
        // 60,000 tasks and about 9.6 seconds of clock time, and idle returns without an error.
        for (int frame = 0; frame < 600 && !looper.isIdle(); frame++) {
            for (int task = 0; task < 100 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            if (!looper.isIdle()) {
                // The clock moves only when tasks remain after a batch, so a looper that drains
                // keeps its time. 16 ms is about one frame at 60 Hz.
                ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before idling, so a condition that is already true returns
        // after a single final idle.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            // The real-time sleep gives other threads, such as network responses, time to post
            // their results between idles.
            Thread.sleep(20);
        }
        // A last idle runs anything that the satisfying callback posted.
        idle();
    }
}
