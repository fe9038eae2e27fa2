/*
 * Checks OperateCenter.authenticate for a logged-in player against StubServer's settings. Each
 * test starts from player(), which logs in with the check switched off, clears the skips kept for
 * the process, and then turns the check on with the ID-card step. authenticate() hands a
 * Game.Heard to the SDK and runs the main looper, so the dialog or an immediate answer is already
 * in place. The result is read from the code the Heard received. realNamePage and post play the
 * page side of the ID-card step. asked counts the server's identity-check calls, so a test can
 * show that a check was or was not repeated.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import cn.m4399.operate.ApiClient;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's identity check of its player (OperateCenter.authenticate). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {

    /** A player whose real name the platform accepted passed: 50, with no dialog. */
    @Test
    public void passed() throws Exception {
        Activity game = player();
        ((JSONObject) StubServer.settings.get("session.state-10001")).put("validateState", 1);
        assertEquals(50, (int) authenticate(game).await().code);
        assertFalse(Game.dialog() instanceof AuthDialog);
    }

    /** "Later" skips (53); asked again, the same login is not asked of the server again. */
    @Test
    public void skip() throws Exception {
        Activity game = player();
        Game.Heard heard = authenticate(game);
        Game.click(Game.awaitDialog(AuthDialog.class), "m4399_ope_auth_logic_skip_btn");
        assertEquals(53, (int) heard.code);

        // The count is taken after the first check, so the comparison shows that the second check
        // made no call at all.
        int asked = asked();
        assertEquals(53, (int) authenticate(game).await().code);
        assertEquals(asked, asked());
    }

    /** The close button declines (52). */
    @Test
    public void close() throws Exception {
        Activity game = player();
        Game.Heard heard = authenticate(game);
        Game.click(Game.awaitDialog(AuthDialog.class), "m4399_ope_auth_logic_close_btn");
        assertEquals(52, (int) heard.code);
    }

    /** A second check while the first dialog shows closes the first, which hears 55. */
    @Test
    public void repeat() throws Exception {
        Activity game = player();
        Game.Heard first = authenticate(game);
        AuthDialog older = Game.awaitDialog(AuthDialog.class);
        // The second check's own Heard is not kept; only its effect on the first dialog is
        // asserted.
        authenticate(game);
        assertEquals(55, (int) first.await().code);
        assertFalse(older.isShowing());
    }

    /** The phone step's page reports the phone bound: passed (50). */
    @Test
    public void phonePage() throws Exception {
        Activity game = player();
        // Overrides the idcard step set by player(), so the main button leads to the phone page
        // instead.
        StubServer.settings.put("auth.steps", "phone");
        Game.Heard heard = authenticate(game);
        Game.click(Game.awaitDialog(AuthDialog.class), "m4399_ope_auth_logic_main_btn");
        Dialog page = Game.awaitDialog(PhoneStepDialog.class);
        WebView web = webView(page.getWindow().getDecorView());
        ((PhoneStepDialog.JsInterface) shadowOf(web).getJavascriptInterface("bindPhoneCallback"))
                .onResult(2, "Phone bound");
        // Runs the main looper so the bridge's result reaches the Heard before it is read.
        Game.idle();
        assertEquals(50, (int) heard.await().code);
    }

    /**
     * The ID-card step opens the platform's real-name page. The page sends the name and number
     * typed in to the platform and reports back; the platform's verdict decides: a number it does
     * not accept is told (51's text) and the dialog stays, an accepted one passes (50).
     */
    @Test
    public void idCardPage() throws Exception {
        Activity game = player();
        Game.Heard heard = authenticate(game);
        AuthDialog dialog = Game.awaitDialog(AuthDialog.class);

        Game.click(dialog, "m4399_ope_auth_logic_main_btn");
        realNamePage(game, "Li Lei", "110105194912310020");
        // The rejection is shown as a toast, and its arrival is the only signal to wait on.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(game.getString(Res.string("m4399_ope_auth_logic_rejected")), ShadowToast.getTextOfLatestToast());
        // A rejected number gives the game no answer, and the same dialog stays open for another
        // try.
        assertNull(heard.code);
        assertTrue(dialog.isShowing());

        // The same dialog's main button opens the page a second time, now with a number the server
        // accepts.
        Game.click(dialog, "m4399_ope_auth_logic_main_btn");
        realNamePage(game, "Li Lei", "11010519491231002X");
        assertEquals(50, (int) heard.await().code);
    }

    /** Without a logged-in player the game hears nothing, and nothing is asked. */
    @Test
    public void notLoggedIn() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        // The check is switched on without a login, so any call seen afterwards would be the
        // check's own.
        StubServer.settings.put("auth.required", true);
        // Earlier calls, such as those from init, are dropped so asked() counts only what this
        // check does.
        StubServer.calls.clear();
        Game.Heard heard = authenticate(game);
        Game.idle();
        assertNull(heard.code);
        assertEquals(0, asked());
    }

    /**
     * Order matters. The check must be off during login, because the login asks the identity check
     * too, and it is turned on only afterwards. skippedStates is static, so a skip from an earlier
     * test would otherwise answer 53 without a dialog.
     */
    static Activity player() throws Exception {
        Activity game = Game.launch();
        // The login asks the identity check too: switched on only once logged in.
        StubServer.settings.put("auth.required", false);
        // No assistant ball (see PopupTest.play).
        StubServer.settings.put("switch.assist", false);
        Game.initLoggedIn(game);
        // A skip lasts as long as the process; each test is a new start of the game.
        Authenticator.skippedStates.clear();
        StubServer.settings.put("auth.required", true);
        StubServer.settings.put("auth.steps", "idcard");
        return game;
    }

    /**
     * Does what the real-name page does, in the page activity the SDK started: the page posts the
     * name and number to the platform, then tells the SDK through its bridge that it is done and
     * closes.
     */
    static void realNamePage(final Activity game, String name, String number) throws Exception {
        // The SDK starts the page activity asynchronously, so this waits until the game has a
        // started intent to take.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        // Builds the page activity from the intent the game started. getNextStartedActivity
        // consumes that intent, where the peek above did not.
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        Game.idle();
        BindIdCardFragment form = null;
        // Keeps the last BindIdCardFragment among the page's fragments.
        for (Fragment fragment : page.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BindIdCardFragment) {
                form = (BindIdCardFragment) fragment;
            }
        }
        // Posts for state-10001, the session set up by player(). The name and the number are each
        // encoded with ApiClient.encodeBase64Param under its own key and then URL-encoded.
        post("https://m.api.example/openapiv2/oauth-realname.html", "state=state-10001"
                + "&real_name=" + URLEncoder.encode(ApiClient.encodeBase64Param("zExv8", name), "UTF-8")
                + "&id_serial=" + URLEncoder.encode(ApiClient.encodeBase64Param("UPaGq", number), "UTF-8"));
        // The bridge message names sec:realname/submit with ok 1, and it makes the page finish, as
        // the next assertion checks.
        form.send("{\"name\":\"sec:realname/submit\",\"params\":{\"ok\":\"1\"}}");
        assertTrue(page.get().isFinishing());
        // Takes the page through to destroy, so the SDK sees it closed before the looper runs.
        page.pause().stop().destroy();
        Game.idle();
    }

    /**
     * setDoOutput turns the request into a POST with the form as its body. Opening the input
     * stream sends the request and waits for the answer. HttpURLConnection throws an IOException
     * from getInputStream on an error status.
     */
    static void post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        connection.getInputStream().close();
    }

    static Game.Heard authenticate(Activity game) {
        Game.Heard heard = new Game.Heard();
        // Runs the main looper so the dialog, or an immediate answer, is there once this returns.
        OperateCenter.getInstance().authenticate(game, heard);
        Game.idle();
        return heard;
    }

    /** How often the identity check was asked of the server. */
    static int asked() {
        int n = 0;
        // Holds the list's own monitor while iterating, so any other code that locks the same list
        // is kept out meanwhile.
        synchronized (StubServer.calls) {
            for (StubServer.Call call : StubServer.calls) {
                if (call.path.equals("/openapiv2/flex-index.html")) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * A depth-first search in child order that returns the first WebView found, or null if the
     * tree has none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
