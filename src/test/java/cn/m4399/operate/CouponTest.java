package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import java.util.concurrent.Callable;

import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

/**
 * The coupon view a game puts on its screen, and the game mall the coupon popups lead to.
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
        assertEquals("box-token", new JSONObject((String) js(api, "user")).getString("gameBoxToken"));
        js(api, "kickOut", "{\"code\":606,\"toast\":\"Logged in elsewhere\"}");
        Game.idle();
        assertEquals(606, (int) over.code);
        assertEquals("Logged in elsewhere", over.message);

        OperateCenter.getInstance().refreshCouponView();
        assertEquals("javascript:window.couponRenderRefresh();", shadow.getLastLoadedUrl());
    }

    /** Calls a method of a JavaScript interface, as the page's script does. */
    static Object js(Object api, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = api.getClass().getMethod(name, types);
        method.setAccessible(true);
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
        OperateCenter.getInstance().useGameMall(mall);

        final Dialog[] popup = new Dialog[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                popup[0] = ShadowDialog.getLatestDialog();
                return popup[0] != null && popup[0].isShowing()
                        && popup[0].findViewById(Res.id("m4399_ope_id_btn_coupon_get")) != null;
            }
        });
        assertEquals("VIP coupons", ((TextView) popup[0].findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title"))).getText().toString());
        popup[0].findViewById(Res.id("m4399_ope_id_btn_coupon_get")).performClick();
        Game.idle();
        assertEquals(0, (int) mall.code);
    }
}
