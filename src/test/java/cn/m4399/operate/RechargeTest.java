/*
 * Drives recharges end to end through the pay page's views, with StubServer and PayRoutes
 * answering requests. Each test starts a game, logs in the saved user, and calls
 * OperateCenter.recharge with a Result listener. It then uses the helpers below to start the pay
 * page, pick a channel, press the confirm view, and wait for the order request, web page, fragment
 * or text that should follow. StubServer.settings steer the answers (channels, order status,
 * precheck code), and a test that changes one of them puts it back once it has been read. Every
 * test ends by waiting until the listener holds a code, then checks success and the code.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.status.AbnormalFragment;
import cn.m4399.operate.recharge.status.SuccessFragment;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ConfirmDialog;
import stubs.server.PayRoutes;
import stubs.server.StubServer;

/**
 * Recharges as a game starts them, through the pay page's views, with the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /** What the game's recharge listener heard. */
    static final class Result implements OperateCenter.OnRechargeFinishedListener {
        /**
         * Volatile because awaitResult polls it from the test thread; null means the listener has
         * not run yet.
         */
        volatile Integer code;
        boolean success;
        String message;

        @Override
        public void onRechargeFinished(boolean success, int code, String message) {
            this.success = success;
            this.message = message;
            // Written after success and message, so a reader that sees a code also sees those two
            // values.
            this.code = code;
        }
    }

    @Test
    public void rechargeByMoneyMarkAndGoodsWithAlipay() throws Exception {
        Activity game = Game.launch();
        // The channel list StubServer offers; 77 is what the order below carries as pay_type once
        // Alipay is chosen.
        StubServer.settings.put("pay.channels", "0,77,54");
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, 6, "mark-alipay", "Gold", result);
        Activity pay = openPayPage(game);
        assertEquals("Gold", text(pay, "m4399_ope_pay_order_commodity"));
        assertEquals("6", text(pay, "m4399_ope_pay_order_payable"));
        // WeChat is not installed here: the code says so and the player stays on the page.
        chooseChannel(pay, "WeChat Pay");
        click(pay, "m4399_ope_pay_view_confirm_text");
        assertEquals(Res.getString(Res.string("m4399_ope_pay_impl_wechat_not_installed")), ShadowToast.getTextOfLatestToast());
        chooseChannel(pay, "Alipay");
        click(pay, "m4399_ope_pay_view_confirm_text");

        // The order carries the money, mark and goods it was given; the real Alipay SDK, with no
        // Alipay app and no network here, answers 4000, which the code reports as failed.
        Map<String, String> order = awaitOrder("mark-alipay");
        assertEquals("6", order.get("pay_money"));
        assertEquals("77", order.get("pay_type"));
        assertEquals("Gold", order.get("subject"));
        // The status text is awaited because the Alipay answer arrives later. Pressing confirm
        // afterwards ends the page, and the listener hears failure with code 3.
        awaitText(pay, "m4399_ope_pay_status_details", Res.getString(Res.string("m4399_ope_pay_impl_ali_pay_system_abnormal")));
        click(pay, "m4399_ope_pay_view_confirm_text");
        awaitResult(result);
        assertFalse(result.success);
        assertEquals(3, (int) result.code);
    }

    @Test
    public void rechargeByOrderPaidOnWebPage() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("pay.channels", "0,77,126");
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, new Order(30, "mark-web").commodity("Diamonds"), result);
        Activity pay = openPayPage(game);
        chooseChannel(pay, "Online banking");
        click(pay, "m4399_ope_pay_view_confirm_text");

        // The bank's page takes the money (the test marks the order paid), then goes to the
        // order's display page, which the SDK queries itself.
        WebView page = awaitWebView();
        // The pay id is the porder query parameter of the page the dialog loaded. PayRoutes marks
        // the order paid by that id.
        String payId = Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl()).getQueryParameter("porder");
        assertEquals("30", awaitOrder("mark-web").get("pay_money"));
        PayRoutes.markPaid(payId);
        // Calling shouldOverrideUrlLoading directly plays the bank page redirecting to the display
        // notify address, after which the SDK queries the order.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://pay.payment.example/sdk_pay_notify.php?ac=display&porder=" + payId);
        awaitFragment(pay, SuccessFragment.class);
        // The success page (the pay config's status page) reads the order from the SDK.
        WebView success = pay.findViewById(Res.id("m4399_native_webview"));
        assertEquals("https://m.payapi.example/pay/status.html", Shadows.shadowOf(success).getLastLoadedUrl());
        // The orderStatus method on the page's paySuccessNativeApi bridge is invoked through
        // CouponTest.js; its JSON must carry the same pay id and 30 as money.
        JSONObject status = new JSONObject((String) CouponTest.js(
                Shadows.shadowOf(success).getJavascriptInterface("paySuccessNativeApi"), "orderStatus"));
        assertEquals(payId, status.getString("order_id"));
        assertEquals(30, status.getInt("pay_money"));
        // Leaving the success page is what delivers the result: success with code 0.
        pay.onBackPressed();
        awaitResult(result);
        assertTrue(result.success);
        assertEquals(0, (int) result.code);
    }

    @Test
    public void leavingThePayPageCancels() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, 6, "mark-cancel", "Gold", result);
        // The controller is kept so the activity can be taken through pause, stop and destroy
        // after back is pressed.
        ActivityController<RechargeActivity> pay = openPayPageController(game);
        pay.get().onBackPressed();
        Game.idle();
        assertTrue(pay.get().isFinishing());
        pay.pause().stop().destroy();
        awaitResult(result);
        assertFalse(result.success);
        // Code 1 is what the listener hears when the pay page is left without an order.
        assertEquals(1, (int) result.code);
    }

    /**
     * An unpaid web order: the status page shows it processing, with the FAQ and the order
     * history (the local order records) a tap away; the player comes back once it is paid and
     * the page asks the server again.
     */
    @Test
    public void payStatusHistoryAndFaq() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("pay.channels", "0,77,126");
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, new Order(18, "mark-status").commodity("Gems"), result);
        ActivityController<RechargeActivity> controller = openPayPageController(game);
        RechargeActivity pay = controller.get();
        clickText(pay, "FAQ");
        awaitFragment(pay, FaqFragment.class);
        WebView faq = pay.findViewById(Res.id("m4399_native_webview"));
        // The FAQ fragment loads the pay config's FAQ address into the native web view; back
        // returns to the channel list.
        assertEquals("https://m.payapi.example/pay/faq.html", Shadows.shadowOf(faq).getLastLoadedUrl());
        pay.onBackPressed();
        awaitFragment(pay, ChannelFragment.class);

        chooseChannel(pay, "Online banking");
        click(pay, "m4399_ope_pay_view_confirm_text");
        WebView page = awaitWebView();
        String payId = Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl()).getQueryParameter("porder");
        // The order is not marked paid before the redirect, so the status query finds it unpaid.
        // The abnormal fragment then shows it as processing, with its pay id and goods.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://pay.payment.example/sdk_pay_notify.php?ac=display&porder=" + payId);
        awaitFragment(pay, AbnormalFragment.class);
        assertEquals(Res.getString(Res.string("m4399_ope_pay_status_processing_details")), text(pay, "m4399_ope_pay_status_details"));
        assertEquals(payId, text(pay, "m4399_ope_pay_status_order_pid"));
        assertEquals("Gems", text(pay, "m4399_ope_pay_order_commodity"));

        clickText(pay, "History");
        awaitFragment(pay, HistoryFragment.class);
        ListView orders = pay.findViewById(Res.id("m4399_ope_pay_history_list"));
        // The first history row is the order just made, with its pay id and money 18.
        assertEquals(payId, ((TextView) orders.getChildAt(0).findViewById(Res.id("m4399_ope_pay_history_pid"))).getText().toString());
        assertEquals("18", ((TextView) orders.getChildAt(0).findViewById(Res.id("m4399_ope_pay_history_money"))).getText().toString());
        pay.onBackPressed();
        awaitFragment(pay, AbnormalFragment.class);

        // Paid meanwhile; the page asks again when the player is back on it (window focus) after
        // 1.5 s of it, and checks the answer 2 s on.
        PayRoutes.markPaid(payId);
        // 1600 ms of real time clears the 1.5 s the page must have been shown, with 100 ms to
        // spare, before the focus change makes it query again.
        Thread.sleep(1600);
        controller.windowFocusChanged(true);
        // Each pass sleeps 100 ms of real time and runs the main looper 500 ms ahead. Forty passes
        // therefore allow 4 s real and 20 s of looper time for the 2 s check, and the loop stops
        // as soon as the success fragment is visible.
        for (int i = 0; i < 40 && !(pay.findVisibleFragment() instanceof SuccessFragment); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        awaitFragment(pay, SuccessFragment.class);
        pay.onBackPressed();
        awaitResult(result);
        assertTrue(result.success);
        assertEquals(0, (int) result.code);
    }

    /** The SDK's own checks refuse an order with code 5; the server's precheck with its code. */
    @Test
    public void refusedOrders() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);

        Result tooMuch = new Result();
        OperateCenter.getInstance().recharge(game, 50001, "mark-big", "Gold", tooMuch);
        // Money 50001 is refused before any pay page opens; the result is awaited straight after
        // the call.
        awaitResult(tooMuch);
        assertEquals(5, (int) tooMuch.code);
        Result badMark = new Result();
        OperateCenter.getInstance().recharge(game, 6, "mark#1", "Gold", badMark);
        awaitResult(badMark);
        assertEquals(5, (int) badMark.code);
        // The expected message is the resource text formatted with the offending character, here
        // '#'.
        assertEquals(Res.getString(Res.string("m4399_ope_pay_error_mark_contains_illegal_char"), '#'), badMark.message);

        StubServer.settings.put("pay.precheck_code", 10010);
        Result refused = new Result();
        OperateCenter.getInstance().recharge(game, 6, "mark-refused", "Gold", refused);
        awaitResult(refused);
        // Put back to 200 right after the result, so later recharges are not refused as well.
        StubServer.settings.put("pay.precheck_code", 200);
        assertFalse(refused.success);
        // The precheck code itself arrives as the listener's result code.
        assertEquals(10010, (int) refused.code);
        assertEquals("Order refused (10010): mark-refused", refused.message);
    }

    /**
     * An order the game's own server takes (bz_success, 41) gets the success page; once the
     * order's follow-up (VIP points) comes, the page shows it.
     */
    @Test
    public void orderTakenByGameServerShowsSuccessAndFollowUp() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("pay.channels", "0,77,126");
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, 8, "mark-bz", "Gold", result);
        Activity pay = openPayPage(game);
        // Set only after the page is open, so the order created by the confirm press gets
        // bz_success. It goes back to success once the VIP text shows.
        StubServer.settings.put("pay.order_stat", "bz_success");
        chooseChannel(pay, "Online banking");
        click(pay, "m4399_ope_pay_view_confirm_text");
        awaitText(pay, "m4399_ope_pay_vip_level", "VIP1 ");
        StubServer.settings.put("pay.order_stat", "success");
        assertEquals(Res.getString(Res.string("m4399_ope_pay_status_bz_mode_details")), text(pay, "m4399_ope_pay_status_details"));
        assertEquals("This payment earned 80 growth points", text(pay, "m4399_ope_pay_vip_level_integral"));
        click(pay, "m4399_ope_pay_view_confirm_text");
        awaitResult(result);
        assertFalse(result.success);
        // A bz_success order ends with success false and code 41, even though the success page was
        // shown.
        assertEquals(41, (int) result.code);
    }

    /**
     * A card order the server finds unusual: the captcha refuses another answer and passes the
     * one it set, the order is then created with the card, and the card's page ends it paid.
     */
    @Test
    public void cardOrderThroughTheCaptcha() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("pay.channels", "0,77,160");
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, 30, "mark-card", "Silver Sword", result);
        Activity pay = openPayPage(game);
        chooseChannel(pay, "Game card");
        click(pay, "m4399_ope_pay_view_confirm_text");
        ((EditText) pay.findViewById(Res.id("m4399_ope_pay_card_serial"))).setText("1234567890123456");
        ((EditText) pay.findViewById(Res.id("m4399_ope_pay_card_code"))).setText("6543210987654321");
        click(pay, "m4399_ope_pay_view_confirm_text");
        // The first confirm press opens card entry and the second sends the card. request_unusual
        // is set before the confirm dialog is accepted, so the order request made from it meets
        // that status and the captcha follows.
        StubServer.settings.put("pay.order_stat", "request_unusual");
        Game.click(Game.awaitDialog(ConfirmDialog.class), "m4399_id_tv_positive");

        // Once the stand-in has set an answer: first another one, refused (a new captcha comes),
        // then the one set.
        final Dialog captcha = Game.awaitDialog(OrderCaptcha.class);
        // Two rounds: "0000" is typed first and must be refused, then the empty entry stands for
        // typing the answer StubServer issued for uid 10001.
        for (final String answer : new String[]{"0000", ""}) {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The first round waits only for an issued answer. The second also waits for
                    // the "Wrong captcha" message, so it types only after the first answer was
                    // refused.
                    return StubServer.settings.get("issued.pay.captcha.10001") != null && (answer.length() > 0
                            || "Wrong captcha".equals(((TextView) captcha.findViewById(Res.id("m4399_ope_pay_captcha_message"))).getText().toString()));
                }
            });
            ((EditText) captcha.findViewById(Res.id("m4399_ope_pay_captcha_edt"))).setText(answer.length() > 0
                    ? answer : (String) StubServer.settings.get("issued.pay.captcha.10001"));
            Game.click(captcha, "m4399_id_tv_positive");
        }
        WebView page = awaitWebView();
        // Put back as soon as the card's page has loaded, so later orders do not meet
        // request_unusual.
        StubServer.settings.put("pay.order_stat", "success");
        String payId = Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl()).getQueryParameter("porder");
        Map<String, String> order = awaitOrder("mark-card");
        assertEquals("160", order.get("pay_type"));
        assertEquals("1234567890123456", order.get("kastr"));
        PayRoutes.markPaid(payId);
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://pay.payment.example/sdk_pay_notify.php?ac=display&porder=" + payId);
        awaitFragment(pay, SuccessFragment.class);
        pay.onBackPressed();
        awaitResult(result);
        assertTrue(result.success);
    }

    /**
     * An order refused for the player's age (under 16) shows the server's limit and buttons; the
     * order fails (3) with the anti-addiction text.
     */
    @Test
    public void orderRefusedForAgeShowsTheLimit() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("pay.channels", "0,77,126");
        Game.initLoggedIn(game);
        Result result = new Result();

        OperateCenter.getInstance().recharge(game, 60, "mark-minor", "Gold", result);
        Activity pay = openPayPage(game);
        // Set after the page opens, so the order request meets idcard_less_16. It is put back once
        // the limit dialog shows.
        StubServer.settings.put("pay.order_stat", "idcard_less_16");
        chooseChannel(pay, "Online banking");
        click(pay, "m4399_ope_pay_view_confirm_text");
        AgaDialog limit = Game.awaitDialog(AgaDialog.class);
        StubServer.settings.put("pay.order_stat", "success");
        assertEquals("Order not created: idcard_less_16", limit.titleText);
        // The content view's text is read from its text field by reflection.
        assertEquals("This order of 60 is over the 50 one payment may be at your age.",
                ReflectionHelpers.getField(limit.findViewById(Res.id("m4399_ope_id_atv_content")), "text"));
        assertEquals("Cancel", ((TextView) limit.findViewById(Res.id("m4399_id_tv_negative"))).getText().toString());
        assertEquals("I am an adult", ((TextView) limit.findViewById(Res.id("m4399_id_tv_positive"))).getText().toString());
        Game.click(limit, "m4399_id_tv_negative");
        pay.onBackPressed();
        awaitResult(result);
        // After Cancel, leaving the page delivers code 3 with the anti-addiction text as the
        // message.
        assertEquals(3, (int) result.code);
        assertEquals(Res.getString(Res.string("m4399_ope_pay_status_failed_details_aga")), result.message);
    }

    /** Runs the main looper task by task until the SDK starts its pay page, then opens it. */
    static Activity openPayPage(Activity game) throws Exception {
        return openPayPageController(game).get();
    }

    /**
     * Fails the test if no activity start is seen within 20 s of wall time. The intent found must
     * target RechargeActivity, and the activity is built from that intent and taken through setup.
     */
    static ActivityController<RechargeActivity> openPayPageController(Activity game) throws Exception {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        Intent intent;
        // One task at a time: the page must be up before the SDK's 2 s watchdog of the launch.
        while ((intent = Shadows.shadowOf(game).getNextStartedActivity()) == null) {
            assertTrue("pay page not started", System.currentTimeMillis() < end);
            // With nothing queued, a 10 ms sleep gives work from other threads time to reach the
            // looper before the next check.
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(RechargeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        // The player reads the page a moment (the pay button ignores taps 2 s apart from the last).
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller;
    }

    /** The web view of the dialog shown last, once it has loaded a page. */
    static WebView awaitWebView() throws Exception {
        // One-element array so the anonymous Callable can hand the found view back out.
        final WebView[] page = new WebView[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the latest dialog is searched. No dialog, no native web view, or a view
                // that has loaded nothing yet all keep the wait going.
                page[0] = dialog == null ? null : (WebView) dialog.findViewById(Res.id("m4399_native_webview"));
                return page[0] != null && Shadows.shadowOf(page[0]).getLastLoadedUrl() != null;
            }
        });
        return page[0];
    }

    static void awaitFragment(final Activity activity, final Class<? extends Fragment> type) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity must be an AbsActivity, or the cast throws. A null fragment keeps
                // waiting, since isInstance(null) is false.
                Fragment fragment = ((AbsActivity) activity).findVisibleFragment();
                return type.isInstance(fragment);
            }
        });
    }

    static void chooseChannel(Activity pay, String name) {
        ListView channels = pay.findViewById(Res.id("m4399_ope_pay_channel_list"));
        // Only rows the ListView has laid out as children are searched. The channel is matched by
        // its shown name and clicked with its position as id, then the looper runs so the choice
        // takes effect.
        for (int i = 0; i < channels.getChildCount(); i++) {
            View item = channels.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(Res.id("m4399_ope_pay_channel_name"))).getText().toString())) {
                channels.performItemClick(item, i, i);
                Game.idle();
                return;
            }
        }
        // Reached when no laid-out row shows the name.
        throw new AssertionError("no channel " + name);
    }

    static void click(Activity activity, String id) {
        View view = activity.findViewById(Res.id(id));
        assertNotNull(id, view);
        view.performClick();
        Game.idle();
    }

    /** Taps the view showing the text (a navigation tool). */
    static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        Game.idle();
    }

    /**
     * Depth-first from the decor view: the first shown TextView whose text equals the given one
     * wins, so a hidden view with the same text is passed over.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, String id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(Res.id(id))).getText().toString();
    }

    static void awaitText(final Activity activity, final String id, final String expected) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(Res.id(id));
                // A missing view, or one that is not a TextView, keeps the wait going instead of
                // failing.
                return view instanceof TextView && expected.equals(((TextView) view).getText().toString());
            }
        });
    }

    /** The order the stand-in created for a mark. */
    static Map<String, String> awaitOrder(final String mark) throws Exception {
        // Raw Map array, since a generic array cannot be created; it only carries the match out of
        // the Callable.
        final Map<String, String>[] order = new Map[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Walks a copy taken with toArray rather than the live list; when several order
                // requests carry the mark, the last one wins.
                for (StubServer.Call call : StubServer.calls.toArray(new StubServer.Call[0])) {
                    if (call.path.endsWith("sdk_pay_notify.php") && mark.equals(call.params.get("cp_mark"))) {
                        order[0] = call.params;
                    }
                }
                return order[0] != null;
            }
        });
        return order[0];
    }

    static void awaitResult(final Result result) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stays null until onRechargeFinished has run.
                return result.code != null;
            }
        });
    }
}
