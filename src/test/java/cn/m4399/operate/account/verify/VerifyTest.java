/*
 * Each test sets the stub server's verify type, then signs dave in on the login page. It then
 * solves the matching check the way a user would: sliding a jigsaw, tapping an image, typing the
 * picture and SMS codes, or answering the page's script bridge. It asserts that the login
 * succeeded and that the last oauth-callback call carried the check's result as a JSON captcha
 * param. Type 5 instead ends the login with code 25 and a dialog explaining why. setUp gives each
 * test a launched and initialised game, and logOut ends the session so the next test starts logged
 * out.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.LoginPage;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static cn.m4399.operate.account.LoginPage.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The login page's callback asks for a check first; the check's dialog sends what the user did,
 * and the callback is sent again with the check's result.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    /**
     * Replaced by setUp before every test.
     */
    Activity game;

    @Before
    public void setUp() throws Exception {
        game = Game.launch();
        Game.init(game);
    }

    @After
    public void logOut() {
        // Runs after each test even when it fails, so a login left over from one test does not
        // reach the next.
        OperateCenter.getInstance().logout();
    }

    @Test
    public void jigsaw() throws Exception {
        LoginPage.Result login = signInWithCheck(2);
        Dialog dialog = Game.awaitDialog(BlockVerifyDialog.class);
        final View piece = dialog.findViewById(Res.id("m4399_seek_captcha_view"));
        // Waits until the captcha view is visible and laid out, so the bar below has real
        // dimensions to read.
        awaitVisible(piece);
        View bar = dialog.findViewById(Res.id("m4399_seek_captcha_bar"));
        // All touches sit on the bar's vertical middle. For a 40 px bar, the press lands at (25,
        // 20), and the drag and release at (150, 20).
        int y = bar.getHeight() / 2;
        touch(bar, MotionEvent.ACTION_DOWN, y + 5, y);
        touch(bar, MotionEvent.ACTION_MOVE, 150, y);
        touch(bar, MotionEvent.ACTION_UP, 150, y);

        assertTrue(login.await().success);
        StubServer.Call check = last("/captcha/jigsaw-check.html");
        // The jigsaw check must send a non-empty v value. The callback's v_token must be the
        // captcha id with the prefix token-.
        assertFalse(check.param("v", "").isEmpty());
        JSONObject captcha = new JSONObject(last("/openapi/oauth-callback.html").param("captcha", "{}"));
        assertEquals("token-" + check.param("captchaId", ""), captcha.getString("v_token"));
        assertEquals(check.param("captchaId", ""), captcha.getString("captcha_id"));
    }

    @Test
    public void click() throws Exception {
        LoginPage.Result login = signInWithCheck(3);
        Dialog dialog = Game.awaitDialog(ClickVerifyDialog.class);
        View image = dialog.findViewById(Res.id("m4399_click_captcha_view"));
        awaitVisible(image);
        // Each tap is a down and then an up at view coordinates; touch idles the looper after each
        // event.
        int[][] taps = {{10, 20}, {60, 40}, {110, 60}, {160, 80}};
        for (int[] tap : taps) {
            touch(image, MotionEvent.ACTION_DOWN, tap[0], tap[1]);
            touch(image, MotionEvent.ACTION_UP, tap[0], tap[1]);
        }

        assertTrue(login.await().success);
        JSONArray points = new JSONObject(last("/captcha/click-check.html").param("v", "{}")).getJSONArray("c");
        for (int i = 0; i < taps.length; i++) {
            // Each tap must come back scaled from the view's size to 544 by 306, using integer
            // division. For example, a view 272 px wide maps x = 60 to 60 * 544 / 272 = 120.
            assertEquals(taps[i][0] * 544 / image.getWidth(), points.getJSONObject(i).getInt("x"));
            assertEquals(taps[i][1] * 306 / image.getHeight(), points.getJSONObject(i).getInt("y"));
        }
    }

    @Test
    public void sms() throws Exception {
        LoginPage.Result login = signInWithCheck(1);
        Dialog dialog = Game.awaitDialog(SmsVerifyDialog.class);
        type(dialog, "m4399_sms_verify_phone_number", "13800001111");
        Game.click(dialog, "m4399_sms_verify_code_btn");

        // The picture code the SMS is sent for, as the user reads it off the picture.
        Dialog picture = Game.awaitDialog(SMSCaptchaDialog.class);
        // A one-element array lets the anonymous Callable pass the code back out.
        final String[] code = new String[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the server has recorded an issued image id and a code under that id;
                // both reads stay null until then.
                Object id = StubServer.settings.get("issued.image");
                code[0] = id == null ? null : (String) StubServer.settings.get("issued." + id);
                return code[0] != null;
            }
        });
        type(picture, "m4399_ope_sms_verify_dialog_editor", code[0]);
        Game.click(picture, "m4399_ope_sms_verify_dialog_confirm_btn");

        // The SMS code, as the user reads it off the SMS.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until a code has been recorded for this phone number, then types it into
                // the SMS dialog.
                return StubServer.settings.containsKey("issued.sms.13800001111");
            }
        });
        type(dialog, "m4399_sms_verify_sms_code", (String) StubServer.settings.get("issued.sms.13800001111"));
        Game.click(dialog, "m4399_ope_sms_verify_confirm_btn");

        assertTrue(login.await().success);
        JSONObject captcha = new JSONObject(last("/openapi/oauth-callback.html").param("captcha", "{}"));
        assertEquals("13800001111", captcha.getString("phone"));
        // The type is compared as the string 1, not as a number.
        assertEquals("1", captcha.getString("type"));
    }

    @Test
    public void web() throws Exception {
        LoginPage.Result login = signInWithCheck(4);
        Dialog page = Game.awaitDialog(SmVerifyDialog.class);
        // Fetches the web check's script bridge from the dialog's window and calls onSuccess with
        // a passing result, as the page's script would.
        Object bridge = LoginPage.script(page.getWindow(), "SmJsInterface");
        Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class);
        // setAccessible lets the reflective call through even when the bridge's class is not
        // public.
        onSuccess.setAccessible(true);
        onSuccess.invoke(bridge, "{\"pass\":true,\"rid\":\"sm-1\"}");

        assertTrue(login.await().success);
        JSONObject captcha = new JSONObject(last("/openapi/oauth-callback.html").param("captcha", "{}"));
        assertEquals("sm-1", captcha.getString("rid"));
        // ab_id must be the signed-in name, dave, with the prefix ab-.
        assertEquals("ab-dave", captcha.getString("ab_id"));
    }

    @Test
    public void blockedAccountEndsTheLoginAndShowsWhy() throws Exception {
        LoginPage.Result login = signInWithCheck(5);
        // The login reports failure, code 25, while the dialog with the reason is still up.
        assertFalse(login.await().success);
        assertEquals(25, login.code);
        ConfirmDialog why = Game.awaitDialog(ConfirmDialog.class);
        Game.click(why, "m4399_id_tv_positive");
        assertFalse(why.isShowing());
    }

    /**
     * Sets the verify type before the login starts, then signs dave in. The returned Result is
     * filled only after the check ends.
     */
    LoginPage.Result signInWithCheck(int type) throws Exception {
        StubServer.settings.put("login.verify", type);
        LoginPage.Result login = new LoginPage.Result();
        OperateCenter.getInstance().login(game, login);
        OperateActivity page = LoginPage.open(game);
        LoginPage.signIn(page, "dave");
        return login;
    }

    /**
     * Polls until the view is visible and has a width, since touches on an unmeasured view would
     * land outside it.
     */
    static void awaitVisible(final View view) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE && view.getWidth() > 0;
            }
        });
    }

    /**
     * Sends one synthetic event at (x, y) in the view's own coordinates and recycles it. It then
     * idles the main looper so work posted by the touch runs before the next event.
     */
    static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        Game.idle();
    }

    static void type(Dialog dialog, String id, String text) {
        ((EditText) dialog.findViewById(Res.id(id))).setText(text);
    }
}
