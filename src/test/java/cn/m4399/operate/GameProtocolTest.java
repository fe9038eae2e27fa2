/*
 * Exercises the game-protocol prompt. Accepting tells the game 0 and records the agreement on the
 * server, so a second prompt answers without a dialog. Rejecting twice finishes the activity and
 * kills the process without any callback. Each test sets its own protocol version in the server
 * settings before the first show.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameProtocolTest {
    /**
     * One-element arrays let the anonymous listener write results that the test reads; each show
     * resets code to null.
     */
    private final Integer[] code = {null};
    private final String[] message = {null};

    private Dialog show(Activity activity) throws Exception {
        code[0] = null;
        // Remembering the latest dialog before the call lets the wait tell a newly shown dialog
        // from an old one.
        final Dialog before = Game.dialog();
        OperateCenter.getInstance().gameProtocol(activity, Game.config(activity), new OpeResultListener() {
            @Override
            public void onResult(int c, String msg) {
                code[0] = c;
                message[0] = msg;
            }
        });
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // show returns when the listener has answered or when a new dialog is showing.
                // Since && binds tighter than ||, the dialog check is a single term.
                return code[0] != null || Game.dialog() != before && Game.dialog().isShowing();
            }
        });
        return Game.dialog();
    }

    @Test
    public void acceptTellsTheGameAndIsNotAskedAgain() throws Exception {
        Activity activity = Game.launch();
        StubServer.settings.put("game_protocol.version", 3);
        Dialog protocol = show(activity);
        assertNull(code[0]);
        // Calls made before the click are skipped, so only an agree request sent after accepting
        // counts.
        final int sent = StubServer.calls.size();
        Game.click(protocol, "m4399_id_tv_positive");
        assertEquals(Integer.valueOf(0), code[0]);
        assertEquals("Accept", message[0]);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = sent; i < StubServer.calls.size(); i++) {
                    if (StubServer.calls.get(i).path.endsWith("gameProtocol-agree.html")) {
                        return true;
                    }
                }
                return false;
            }
        });

        show(activity);
        // The second show answers with 160001 straight away, with no click needed.
        assertEquals(Integer.valueOf(160001), code[0]);
    }

    @Test
    public void rejectAsksAgainThenQuits() throws Exception {
        Activity activity = Game.launch();
        StubServer.settings.put("game_protocol.version", 5);
        Dialog protocol = show(activity);
        Game.click(protocol, "m4399_id_tv_negative");
        // Rejecting shows a second dialog, a confirmation that is distinct from the protocol
        // dialog.
        Dialog confirm = Game.dialog();
        assertNotSame(protocol, confirm);
        assertTrue(confirm.isShowing());
        Game.click(confirm, "m4399_id_tv_negative");
        // No code means quitting never called the listener.
        assertNull(code[0]);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
