/*
 * Tests the paid-game check that runs at init when pad.check is on and the game box is installed.
 * Init starts OperateActivity. The test builds that activity from the same intent, captures the
 * CHECK_GAME_PAID request it sends with the game's package, and answers with result 2. The check
 * page then marks its third step as not purchased and shows an action button. The page stays open,
 * and the init listener is never called.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import cn.m4399.operate.M4399GameBoxClient;
import cn.m4399.operate.OpeInitedListener;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PadCheckTest {

    /** A paid game started by the game box: the box answers "not bought", and init waits. */
    @Test
    public void notPurchasedHoldsInit() throws Exception {
        final Activity game = Game.launch();
        StubServer.settings.put("pad.check", true);
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "8.0.0";
        shadowOf(game.getPackageManager()).installPackage(box);

        // A one-element array so the anonymous listener can write to it; it stays false if init
        // never finishes.
        final boolean[] inited = {false};
        M4399GameBoxClient.init(game, Game.config(game), new OpeInitedListener() {
            @Override
            public void onInitFinished() {
                inited[0] = true;
            }
        });
        final ShadowActivity shadowGame = shadowOf(game);
        // The wait ends once init has asked to start an activity. The peek here leaves the intent
        // in place so getNextStartedActivity can take it.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowGame.peekNextStartedActivity() != null;
            }
        });
        Intent page = shadowGame.getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());

        // The system opens the check page; it asks the game box whether the game was bought.
        Activity check = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        Game.idle();
        ShadowActivity.IntentForResult ask = shadowOf(check).getNextStartedActivityForResult();
        assertNotNull(ask);
        assertEquals("com.m4399.gamecenter.action.CHECK_GAME_PAID", ask.intent.getAction());
        assertEquals(game.getPackageName(), ask.intent.getStringExtra("game_package"));

        // This delivers RESULT_OK with result 2 as if from the game box, and idling lets the page
        // update its steps.
        shadowOf(check).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("result", 2));
        Game.idle();

        LinearLayout steps = check.findViewById(Res.id("m4399_pad_id_ll_item"));
        // Child 2 of the step list is the purchase step.
        View paid = steps.getChildAt(2);
        assertEquals(check.getString(Res.string("m4399_pad_un_purchase")),
                ((TextView) paid.findViewById(Res.id("m4399_pad_tv_title"))).getText().toString());
        assertEquals(View.VISIBLE, paid.findViewById(Res.id("m4399_pad_tv_set_action")).getVisibility());
        assertFalse(check.isFinishing());
        assertFalse(inited[0]);
    }
}
