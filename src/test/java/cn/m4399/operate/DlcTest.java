/*
 * Drives the downloadable-content API end to end against the stub server: it lists the products,
 * buys the first one through the recharge pay page, and then asks which products the player owns.
 * Each SDK call reports through a Data listener, and the test polls that listener with Game.await,
 * idling the main looper until a code arrives. The order of steps matters. The balance is set and
 * the user signed in before init, and the state query runs only after the purchase listener has
 * answered.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.api.DLC;
import cn.m4399.operate.api.DLCSku;
import cn.m4399.operate.api.DLCSkuState;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.recharge.status.SuccessFragment;
import stubs.server.StubServer;

/**
 * The game's downloadable content: the products on sale, buying one (through a recharge), and
 * what the player owns.
 */
@RunWith(RobolectricTestRunner.class)
public class DlcTest {

    /** What a game's OpeDataListener heard. */
    static final class Data<T> implements OpeDataListener<T> {
        /**
         * code is written last in onFinished and is volatile, so a poll that sees it non-null also
         * sees data. Null means no answer has come yet.
         */
        volatile Integer code;
        T data;

        @Override
        public void onFinished(int code, String message, T data) {
            this.data = data;
            this.code = code;
        }
    }

    @Test
    public void listPurchaseAndState() throws Exception {
        Activity game = Game.launch();
        // This is set before init, so the stub server reports a balance of 100, which is more than
        // the 6 the pay page asks for below.
        StubServer.settings.put("pay.balance", 100);
        Game.initLoggedIn(game);

        final Data<List<DLCSku>> skus = new Data<>();
        DLC.querySkuList(skus);
        await(skus);
        // 0 is the success code every listener in this test is checked for.
        assertEquals(0, (int) skus.code);
        assertEquals(2, skus.data.size());
        DLCSku armour = skus.data.get(0);
        assertEquals("Dragon armour", armour.getName());

        // Buying runs a recharge of the product's price, paid here with 4399 coins.
        final Game.Heard bought = new Game.Heard();
        DLC.purchase(armour.getId(), "", bought);
        Activity pay = RechargeTest.openPayPage(game);
        assertEquals("Dragon armour", RechargeTest.text(pay, "m4399_ope_pay_order_commodity"));
        assertEquals("6", RechargeTest.text(pay, "m4399_ope_pay_order_payable"));
        RechargeTest.click(pay, "m4399_ope_pay_view_confirm_text");
        RechargeTest.awaitFragment(pay, SuccessFragment.class);
        // The purchase listener is awaited only after the pay page is closed.
        pay.onBackPressed();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bought.code != null;
            }
        });
        assertEquals(0, (int) bought.code);

        Data<List<DLCSkuState>> states = new Data<>();
        // After the purchase above, only the first id reports purchased; the second stays unowned.
        DLC.querySkuState(Arrays.asList("1001", "1002"), states);
        await(states);
        assertEquals(0, (int) states.code);
        assertTrue(states.data.get(0).isPurchased());
        assertFalse(states.data.get(1).isPurchased());
    }

    /**
     * Idles the main looper until the listener's code is set, and fails once Game.await's
     * 20-second limit passes.
     */
    static void await(final Data<?> data) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.code != null;
            }
        });
    }
}
