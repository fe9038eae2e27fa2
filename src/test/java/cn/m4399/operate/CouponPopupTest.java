/*
 * Each test puts a coupon.popup entry on the stub server, logs in and drives the popup that
 * follows. popup() gives every config an empty close button and one Receive button whose func is
 * close_get, then waits for a dialog holding the coupon-get button; coupon() builds one receivable
 * coupon entry. The tests then check the parts that differ by layout and that receiving closes the
 * dialog or marks the day's coupon as received.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

/**
 * The coupon popups after login: new coupons (type 3), expiring coupons (type 4) and the
 * accumulated-login gift (type 5), each through its own layout and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponPopupTest {

    /** Logs in with this entry as the coupon popup; returns the popup once it shows. */
    private static Dialog popup(int type, JSONObject config, Object coupons) throws Exception {
        Activity game = Game.launch();
        // put changes config in place, so the caller's object gains btn_x and buttons as well.
        StubServer.settings.put("coupon.popup", new JSONObject().put("type", type).put("coupons", coupons)
                .put("config", config.put("btn_x", new JSONObject())
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "Receive").put("func", "close_get")))));
        Game.initLoggedIn(game);
        // Found by the get button's id, which every popup type here contains, rather than by
        // dialog class.
        return Game.awaitDialog("m4399_ope_id_btn_coupon_get");
    }

    private static JSONObject coupon(String id) throws Exception {
        return new JSONObject().put("coupon_ids", new JSONArray().put(id)).put("type", 1).put("quota", 10)
                .put("name", "10 off").put("expire_time", "2027-01-31").put("status", 1).put("button", "Receive");
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void newCouponsShowTheTwoPartTitle() throws Exception {
        // A two-element title array is split into left and right texts, and the single title view
        // stays hidden.
        Dialog dialog = popup(3, new JSONObject().put("title", new JSONArray().put("Fresh").put("coupons for you")),
                new JSONArray().put(coupon("c3")));
        assertEquals("Fresh", text(dialog, "m4399_ope_id_tv_coupon_dialog_title_left"));
        assertEquals("coupons for you", text(dialog, "m4399_ope_id_tv_coupon_dialog_title_right"));
        assertFalse(dialog.findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title")).isShown());
        Game.click(dialog, "m4399_ope_id_btn_coupon_get");
        assertFalse(dialog.isShowing());
        assertEquals(Res.getString(Res.string("m4399_ope_account_coupon_dialog_get_success")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiringCouponsShowWithTwoCoupons() throws Exception {
        Dialog dialog = popup(4, new JSONObject().put("title", "Expiring soon").put("not_reminding", "Don't remind me")
                .put("not_reminding_days", 7), new JSONArray().put(coupon("c4a")).put(coupon("c4b")));
        // Tapping the container toggles the don't-remind mark, which shows as the selected state.
        Game.click(dialog, "m4399_ope_id_coupon_select_container");
        assertTrue(dialog.findViewById(Res.id("m4399_ope_id_coupon_select_not_tip")).isSelected());
        Game.click(dialog, "m4399_ope_id_btn_coupon_get");
        assertFalse(dialog.isShowing());
        assertEquals(Res.getString(Res.string("m4399_ope_account_coupon_dialog_get_success")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accumulatedLoginGiftReceivesADaysCoupon() throws Exception {
        // For type 5 the coupons are an object keyed by day instead of an array; day 1 is
        // achieved, so its button can receive.
        Dialog dialog = popup(5, new JSONObject().put("title", "Log in for coupons").put("id", "a5"),
                new JSONObject().put("1", new JSONObject().put("day", "Day 1").put("achieve", true)
                        .put("coupons", new JSONArray().put(coupon("c5")))));
        Game.click(dialog, "m4399_ope_coupon_accumulated_tv_operation");
        // The receive answer arrives asynchronously, so the test waits for the toast naming the
        // coupon before checking the button text.
        Game.await(() -> "Coupon c5 received".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Res.getString(Res.string("m4399_ope_coupon_accumulated_get_already")),
                text(dialog, "m4399_ope_coupon_accumulated_tv_operation"));
        Game.click(dialog, "m4399_ope_id_iv_coupon_close");
        assertFalse(dialog.isShowing());
    }
}
