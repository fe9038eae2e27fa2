/*
 * Checks the play-time heartbeat after a logged-in start from PopupTest.play. It advances the main
 * looper's paused clock by a minute to fire the timer, then counts and reads the heartbeat calls
 * the stub server recorded. The cases cover: the token, uid and duration of a timed beat; a
 * re-check when a recreated activity returns to the front; a refused answer with a bad sign; and
 * the offline countdown that ends in a popup. Settings changed for a case are restored in finally,
 * so later tests see the defaults.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    /** After login the play time is watched: each interval (conf: 60 s) a heartbeat goes out. */
    @Test
    public void heartbeatRunsOnItsTimer() throws Exception {
        PopupTest.play();
        // The login's own checks: the first without a token, the second with the one it got.
        final int atLogin = heartbeats().size();
        // The second argument of param is the default. With null, a missing token fails the
        // equality instead of matching.
        assertEquals("", heartbeats().get(0).param("token", null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heartbeats().size() == atLogin + 1;
            }
        });
        StubServer.Call beat = heartbeats().get(atLogin);
        // The timed beat must carry the token the login's checks received, heartbeat-10001, and
        // the logged-in uid.
        assertEquals("heartbeat-10001", beat.param("token", null));
        assertEquals("10001", beat.param("uid", null));
        // The duration must cover at least the 60 s the clock advanced; a missing param parses the
        // default 0 and fails.
        assertTrue(Integer.parseInt(beat.param("duration", "0")) >= 60);
    }

    /** After the game's activity is recreated, its return to the front still re-checks play time. */
    @Test
    public void recreatedGameRechecksOnReturn() throws Exception {
        Activity game = PopupTest.play();
        // Recreation swaps in a new activity instance, and the timer must still fire after it.
        game.recreate();
        final int before = heartbeats().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heartbeats().size() == before + 1;
            }
        });
        // The shadow keeps the controller that built the activity. Pausing, stopping, starting and
        // resuming it sends the game to the back and to the front again, which must bring exactly
        // one more beat.
        ActivityController<?> recreated = ReflectionHelpers.getField(shadowOf(game), "controller");
        recreated.pause().stop().start().resume();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heartbeats().size() == before + 2;
            }
        });
    }

    /**
     * An answer whose sign is not the conf's secret's is refused: instead of its popup, a minor
     * gets the play-time service's failure dialog (conf health).
     */
    @Test
    public void unsignedAnswerIsRefused() throws Exception {
        PopupTest.play();
        ((JSONObject) StubServer.settings.get("session.state-10001")).put("adult", false);
        // A bad sign together with a queued popup: the popup must not be shown.
        StubServer.settings.put("aga.sign", "bad");
        StubServer.settings.put("aga.popups", new JSONArray().put(StubServer.obj("type", 1, "content", "Time is up.",
                "buttons", PopupTest.buttons("Quit game", "kill_process", "Go on", "exit_popup"))));
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Dialog failure = Game.awaitDialog(ConfirmDialog.class);
            assertEquals("Play time check failed", ((android.widget.TextView)
                    failure.findViewById(Res.id("m4399_id_tv_dialog_title"))).getText().toString());
            // The current dialog is the failure dialog, so no AgaDialog was shown in its place.
            assertFalse(Game.dialog() instanceof AgaDialog);
        } finally {
            StubServer.settings.put("aga.sign", "ok");
            StubServer.settings.put("aga.popups", new JSONArray());
        }
    }

    /**
     * With 150 s of play allowed (stand-in "aga.offline"), the heartbeat after a minute answers 202:
     * the countdown shows its bubble at 60 s left, then the offline popup.
     */
    @Test
    public void offlineCountdown() throws Exception {
        final WindowManager windows = PopupTest.play().getWindowManager();
        // Allows 150 s of play. Each later poll advances the clock by 5 s, so the countdown moves
        // on until its bubble appears.
        StubServer.settings.put("aga.offline", 150);
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                    return PopupTest.bubble(windows) != null;
                }
            });
        } finally {
            // Reset in finally even if the wait throws, so later beats answer normally.
            StubServer.settings.put("aga.offline", 0);
        }
        assertFalse(Game.dialog() instanceof AgaDialog);
        // Another minute runs the countdown out, and the offline popup must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Game.awaitDialog(AgaDialog.class);
    }

    /**
     * Returns the heartbeat calls in recorded order as a new list, so callers can hold and count
     * it.
     */
    static List<StubServer.Call> heartbeats() {
        List<StubServer.Call> beats = new ArrayList<>();
        // Holds the list's lock while iterating, because the server that records into the list
        // shares it.
        synchronized (StubServer.calls) {
            for (StubServer.Call call : StubServer.calls) {
                if (call.path.equals("/online/heartbeat")) {
                    beats.add(call);
                }
            }
        }
        return beats;
    }
}
