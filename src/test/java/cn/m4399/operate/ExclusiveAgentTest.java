/*
 * Checks the exclusive-channel agent against the stub server. It covers init with the exclusive
 * switch on, the switches init then reports, the pages opened once Center fakes the box app as
 * installed, and the activity and gift code calls. Init must finish before any switch is read: its
 * listener sets a flag that the test polls. Each page call is followed by an idle, so the started
 * intent can be taken. Codes are checked both with a listener, by awaiting its code, and without
 * one, by counting the matching requests the server recorded.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExclusiveAgentTest {

    @Test
    public void exclusiveChannel() throws Exception {
        Activity activity = Game.launch();
        // switch.dujia turns the exclusive section on. Box id 7 comes back below as the game hub's
        // game_id extra.
        StubServer.settings.put("switch.dujia", true);
        StubServer.settings.put("gamebox.box_id", 7);
        // A one-element array lets the anonymous listener set a flag that this method then polls.
        final boolean[] inited = {false};
        ExclusiveAgent.init(activity, Game.config(activity), new ExclusiveAgent.OnInitGlobalListener() {
            @Override
            public void onInitFinished() {
                inited[0] = true;
            }
        });
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inited[0];
            }
        });

        // The switches and lists of the config's exclusive section.
        assertTrue(ExclusiveAgent.isGiftEnabled());
        assertTrue(ExclusiveAgent.isHasGift());
        assertTrue(ExclusiveAgent.isActivityEnabled());
        assertTrue(ExclusiveAgent.isHasActivity());
        assertTrue(ExclusiveAgent.isGameHubEnabled());

        // With the game box, each page opens in it.
        Center.installGameBox("7.0.0.0", GameBoxIntentBuilder.ACTION_ROUTER, "com.m4399.gamecenter.action.GAME_DETAILS");
        ExclusiveAgent.openActivityDetailById(activity, "201");
        Intent page = started(activity);
        assertEquals("activities/detail", page.getStringExtra("routerUrl"));
        // The string id "201" reaches the intent as the int 201; the default 0 would mean the
        // extra was missing.
        assertEquals(201, page.getIntExtra("intent.extra.activity.id", 0));
        ExclusiveAgent.openGiftDetailById(activity, "301");
        page = started(activity);
        assertEquals("gift/detail", page.getStringExtra("routerUrl"));
        assertEquals(301, page.getIntExtra("intent.extra.gift.id", 0));
        ExclusiveAgent.openGameHub(activity);
        assertEquals(7, started(activity).getIntExtra("game_id", 0));
        ExclusiveAgent.openGameDetail(activity);
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", started(activity).getAction());

        // Codes get the server's verdict.
        StubServer.settings.put("codes.201", Collections.singletonList("GOLD2024"));
        // Only "201" has this code listed, so the activity call gets 0 and the gift call for "301"
        // gets 10002.
        assertEquals(0, code(true, "201", "GOLD2024"));
        assertEquals(10002, code(false, "301", "GOLD2024"));

        // With no listener the codes still go to the server; nobody is told.
        ExclusiveAgent.useActivityCode("201", "QUIET", null);
        ExclusiveAgent.useGiftCode("301", "QUIET", null);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int sent = 0;
                // The list is locked while it is iterated, since it may grow as requests are
                // recorded.
                synchronized (StubServer.calls) {
                    for (StubServer.Call call : StubServer.calls) {
                        sent += call.param("code", "").equals("QUIET") ? 1 : 0;
                    }
                }
                // Both the activity request and the gift request must carry the code, so the count
                // must reach exactly 2.
                return sent == 2;
            }
        });
    }

    /**
     * idle runs any posted start first. getNextStartedActivity also removes the intent, so each
     * call returns the next page opened.
     */
    private static Intent started(Activity activity) {
        Game.idle();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Routes to the activity or gift code call by flag, and blocks until the listener has heard a
     * code.
     */
    private static int code(boolean activity, String id, String code) throws Exception {
        Game.Heard heard = new Game.Heard();
        if (activity) {
            ExclusiveAgent.useActivityCode(id, code, heard);
        } else {
            ExclusiveAgent.useGiftCode(id, code, heard);
        }
        return heard.await().code;
    }
}
