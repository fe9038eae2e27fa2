/*
 * Exercises recharge through OperateCenter in a Robolectric app: each test launches the game,
 * initialises it with or without a signed-in player, shapes the stub server's answers through the
 * shared StubServer.settings map, and then waits on a RechargeTest.Result callback or drives the
 * pay page with RechargeTest helpers. The tests run in name order.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.status.SuccessFragment;
import stubs.server.StubServer;

/**
 * A game with no signed-in player: a recharge is refused; a cloud recharge signs in the player
 * it is given, and the paid order reaches the game's deliver-goods listener.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudRechargeTest {

    @Test
    public void notLoggedInIsRefused() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        RechargeTest.Result result = new RechargeTest.Result();

        OperateCenter.getInstance().recharge(game, 6, "mark-nobody", "Gold", result);
        RechargeTest.awaitResult(result);
        assertFalse(result.success);
        assertEquals(7, (int) result.code);
    }

    /** The order of a game that the platform runs in the cloud goes to the game box app alone. */
    @Test
    public void orderOfACloudRunGameGoesToTheGameBox() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        // The stub's pay precheck answers yun_game with this number, so 1 makes the SDK hand the
        // order on instead of paying it itself.
        StubServer.settings.put("pay.yun_game", 1);
        RechargeTest.Result result = new RechargeTest.Result();

        OperateCenter.getInstance().recharge(game, 6, "mark-yun", "Gold", result);
        RechargeTest.awaitResult(result);
        // Removed before the asserts so that the flag is gone even when one of them fails;
        // StubServer.settings is shared with the tests that run after.
        StubServer.settings.remove("pay.yun_game");
        assertEquals(42, (int) result.code);
        // The application's most recent broadcast is the hand-off. It must carry the game's mark
        // and be addressed to the game box package alone.
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent forward = sent.get(sent.size() - 1);
        assertEquals("mark-yun", forward.getStringExtra("mark"));
        assertEquals("com.m4399.gamecenter", forward.getPackage());
    }

    @Test
    public void rechargeByMapSignsInAndDelivers() throws Exception {
        // One-element array, so the anonymous listener can hand the delivered order back to the
        // test.
        final OrderFinished[] delivered = new OrderFinished[1];
        SingleGame.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public boolean onDelivering(OrderFinished order) {
                delivered[0] = order;
                return true;
            }
        });
        Activity game = Game.launch();
        Game.init(game);
        // The user the stub's oauth route returns for login state "state-cloud", which is the
        // state sent below. The recharge is expected to sign in this player.
        StubServer.settings.put("session.state-cloud", new JSONObject()
                .put("uid", "20002").put("username", "cloud20002").put("access_token", "token-20002"));
        // With a balance of 100, the 4399 coins exchange of 12 succeeds: the stub deducts it (100
        // - 12 = 88) and marks the order paid at once.
        StubServer.settings.put("pay.balance", 100);
        Map<String, String> params = new HashMap<>();
        params.put("money", "12");
        params.put("mark", "mark-cloud");
        params.put("commodity", "Coins");
        params.put("state", "state-cloud");
        params.put("uid", "20002");
        params.put("device", "{\"DEVICE_MODEL\":\"Cloud phone\"}");
        params.put("server_id", "s1");
        RechargeTest.Result result = new RechargeTest.Result();

        OperateCenter.getInstance().recharge(game, params, result);
        Activity pay = RechargeTest.openPayPage(game);
        // The player is already signed in once the pay page is open, before any channel is chosen.
        assertEquals("20002", SdkProvider.getInstance().getUser().uid);
        // 4399 coins, the channel first in the list, pay at once from the player's balance.
        RechargeTest.chooseChannel(pay, "4399 coins (balance 100)");
        RechargeTest.click(pay, "m4399_ope_pay_view_confirm_text");
        // awaitOrder returns the parameters the order was created with; the money of 12 goes out
        // as pay_money "12".
        assertEquals("12", RechargeTest.awaitOrder("mark-cloud").get("pay_money"));
        RechargeTest.awaitFragment(pay, SuccessFragment.class);
        // Delivery to the listener is asynchronous, so the test polls until the order arrives.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delivered[0] != null;
            }
        });
        assertEquals("mark-cloud", delivered[0].mark());
        assertEquals(12, delivered[0].money());
        assertEquals("Coins", delivered[0].commodity());
        assertEquals("20002", delivered[0].userId());
        // The result callback is only expected once the pay page is left. It must then report
        // success with code 0.
        pay.onBackPressed();
        RechargeTest.awaitResult(result);
        assertTrue(result.success);
        assertEquals(0, (int) result.code);
    }
}
