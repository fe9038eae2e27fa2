package cn.m4399.operate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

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
        StubServer.settings.put("switch.dujia", true);
        StubServer.settings.put("gamebox.box_id", 7);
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
        installGameBox(activity);
        ExclusiveAgent.openActivityDetailById(activity, "201");
        Intent page = started(activity);
        assertEquals("activities/detail", page.getStringExtra("routerUrl"));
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
        assertEquals(0, code(true, "201", "GOLD2024"));
        assertEquals(10002, code(false, "301", "GOLD2024"));
    }

    private static void installGameBox(Activity activity) {
        ShadowPackageManager pm = Shadows.shadowOf(activity.getPackageManager());
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Router");
        pm.addActivityIfNotPresent(box);
        for (String action : new String[]{GameBoxIntentBuilder.ACTION_ROUTER, "com.m4399.gamecenter.action.GAME_DETAILS"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(box, filter);
        }
    }

    private static Intent started(Activity activity) {
        Game.idle();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static int code(boolean activity, String id, String code) throws Exception {
        final Integer[] heard = {null};
        OpeResultListener listener = new OpeResultListener() {
            @Override
            public void onResult(int resultCode, @Nullable String message) {
                heard[0] = resultCode;
            }
        };
        if (activity) {
            ExclusiveAgent.useActivityCode(id, code, listener);
        } else {
            ExclusiveAgent.useGiftCode(id, code, listener);
        }
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard[0] != null;
            }
        });
        return heard[0];
    }
}
