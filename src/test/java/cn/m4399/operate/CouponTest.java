/*
 * Covers the coupon features a logged-in game can use, all against the stub server. The coupon
 * view test loads the coupon page in a WebView and calls its JavaScript bridge by reflection
 * through js(), as page script would. couponOrders runs two recharges through the pay page with
 * one configured coupon. The last test shows a VIP popup and checks that its button, with the game
 * mall in use, reaches the game's mall listener.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.m4399.operate.recharge.status.SuccessFragment;
import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

/**
 * The coupon view a game puts on its screen, orders with a coupon, and the game mall the coupon
 * popups lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Test
    public void couponViewShowsThePageAndRefreshes() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        Game.Heard over = new Game.Heard(), hide = new Game.Heard();

        View view = OperateCenter.getInstance().getCouponView(game, "box-token", over, hide);
        assertNotNull(view);
        WebView page = view.findViewById(Res.id("m4399_native_webview"));
        ShadowWebView shadow = Shadows.shadowOf(page);
        assertEquals("https://m.couponapi.example/coupon/mine.html", shadow.getLastLoadedUrl());

        // The page reads the player's token, and tells the game when the player is kicked out.
        Object api = shadow.getJavascriptInterface("opeNativeApi");
        // user returns a JSON string, and the token passed to getCouponView comes back as
        // gameBoxToken.
        assertEquals("box-token", new JSONObject((String) js(api, "user")).getString("gameBoxToken"));
        js(api, "kickOut", "{\"code\":606,\"toast\":\"Logged in elsewhere\"}");
        // The kick-out is passed on through the main looper, so the listener has been called only
        // after idling.
        Game.idle();
        assertEquals(606, (int) over.code);
        assertEquals("Logged in elsewhere", over.message);

        OperateCenter.getInstance().refreshCouponView();
        // Refreshing loads a javascript: URL into the same WebView instead of reloading the page.
        assertEquals("javascript:window.couponRenderRefresh();", shadow.getLastLoadedUrl());
    }

    /**
     * Orders with the user's coupon, which the pay page takes by itself (the best): one of 37
     * with Alipay, which fails here, gives the coupon back, so the next, of 8, is paid by it.
     */
    @Test
    public void couponOrders() throws Exception {
        Activity game = Game.launch();
        // Limits the channels the pay page offers.
        StubServer.settings.put("pay.channels", "0,77,126");
        // One coupon worth 10, usable from a payment of 5 up: 37 becomes 27, and 8 is covered in
        // full.
        StubServer.settings.put("pay.coupons", new JSONArray().put(new JSONObject()
                .put("id", "c10").put("name", "10 off").put("quota", 10).put("min_recharge", 5)));
        Game.initLoggedIn(game);

        RechargeTest.Result unpaid = new RechargeTest.Result();
        OperateCenter.getInstance().recharge(game, 37, "mark-part", "Moon Shard", unpaid);
        Activity pay = RechargeTest.openPayPage(game);
        RechargeTest.chooseChannel(pay, "Alipay");
        RechargeTest.click(pay, "m4399_ope_pay_view_confirm_text");
        Map<String, String> order = RechargeTest.awaitOrder("mark-part");
        // 37 minus the coupon's 10.
        assertEquals("27", order.get("pay_money"));
        assertEquals("c10", order.get("coupon_id"));
        RechargeTest.awaitText(pay, "m4399_ope_pay_status_details", Res.getString(Res.string("m4399_ope_pay_impl_ali_pay_system_abnormal")));
        // Confirming on the failure status ends the recharge, and it is reported as unpaid.
        RechargeTest.click(pay, "m4399_ope_pay_view_confirm_text");
        RechargeTest.awaitResult(unpaid);
        assertFalse(unpaid.success);

        RechargeTest.Result paid = new RechargeTest.Result();
        OperateCenter.getInstance().recharge(game, 8, "mark-whole", "Moon Shard", paid);
        pay = RechargeTest.openPayPage(game);
        // No channel is chosen: the coupon worth 10 covers the 8 asked, and the order goes out
        // with ac=coupon.
        RechargeTest.click(pay, "m4399_ope_pay_view_confirm_text");
        RechargeTest.awaitFragment(pay, SuccessFragment.class);
        assertEquals("coupon", RechargeTest.awaitOrder("mark-whole").get("ac"));
        pay.onBackPressed();
        RechargeTest.awaitResult(paid);
        // Clears the coupon from the shared stub settings.
        StubServer.settings.put("pay.coupons", new JSONArray());
        assertTrue(paid.success);
    }

    /** Calls a method of a JavaScript interface, as the page's script does. */
    static Object js(Object api, String name, String... args) throws Exception {
        // Every parameter is taken as String, so only bridge methods whose parameters are all
        // strings can be found.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = api.getClass().getMethod(name, types);
        // setAccessible lets a public method be invoked even when the bridge's class itself is not
        // public.
        method.setAccessible(true);
        // The cast makes the array itself the argument list, one string per parameter.
        return method.invoke(api, (Object[]) args);
    }

    /** A VIP coupon popup after login; with the game mall in use its button goes to the game. */
    @Test
    public void couponPopupButtonReachesTheGameMall() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("coupon.popup", new JSONObject()
                .put("type", 2)
                .put("config", new JSONObject().put("title", "VIP coupons").put("title_vip", "VIP3")
                        .put("title_month", "December").put("btn_x", new JSONObject())
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Receive").put("func", "close_get")))
                        .put("buttons_use", new JSONArray().put(new JSONObject().put("name", "Use in the mall"))))
                .put("coupons", new JSONArray().put(new JSONObject().put("coupon_ids", new JSONArray().put("c1"))
                        .put("type", 1).put("quota", 10).put("name", "10 off").put("expire_time", "2027-01-31")
                        .put("icon_type", 1).put("icon_title", "VIP"))));
        Game.Heard mall = new Game.Heard();
        Game.initLoggedIn(game);
        // Turned on before the popup's button is pressed; the listener's code 0 shows the button
        // reached the game.
        OperateCenter.getInstance().useGameMall(mall);

        final Dialog[] popup = new Dialog[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the latest dialog, since the popup is shown without a handle the test can
                // hold; the get-button check keeps another dialog from matching.
                popup[0] = ShadowDialog.getLatestDialog();
                return popup[0] != null && popup[0].isShowing()
                        && popup[0].findViewById(Res.id("m4399_ope_id_btn_coupon_get")) != null;
            }
        });
        assertEquals("VIP coupons", ((TextView) popup[0].findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title"))).getText().toString());
        popup[0].findViewById(Res.id("m4399_ope_id_btn_coupon_get")).performClick();
        // The button's effect runs through the main looper, so idling comes before the listener's
        // code is read.
        Game.idle();
        assertEquals(0, (int) mall.code);
    }
}
