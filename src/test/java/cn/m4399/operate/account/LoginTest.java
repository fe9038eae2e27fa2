/*
 * Follows one login from before init through two repeat logins, against the stub server. A login
 * before init fails at once with code 21. After init, a login whose play-time check returns a
 * popup must report to the game before that popup's AgaDialog shows, and an HTTP error on the page
 * must hide the web view. A second login within three seconds answers at once with the same user
 * and no new server call. One after a real three-second sleep logs the last account in again with
 * code 20.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.aga.anti.AgaDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginReturnsTheUserWhoSignedInOnTheLoginPage() throws Exception {
        Activity game = Game.launch();
        OperateCenter center = OperateCenter.getInstance();
        LoginPage.Result early = new LoginPage.Result();
        center.login(game, early);
        // No await is needed, because this failure is reported synchronously inside login.
        assertEquals(Boolean.FALSE, early.success);
        assertEquals(21, early.code);

        Game.init(game);
        assertFalse(center.isLogin());
        assertEquals("", center.getCurrentAccount().getUid());

        // The login's play-time check brings a popup: it waits until the game heard the login.
        StubServer.settings.put("aga.popups", new JSONArray().put(StubServer.obj("type", 1, "content", "Rest after an hour.",
                "buttons", new JSONArray().put(StubServer.obj("name", "Go on", "func", "exit_popup")))));
        // Set in the listener to whether an AgaDialog is already the current dialog when the game
        // hears the login. It is asserted false below.
        final boolean[] popupFirst = {false};
        final LoginPage.Result login = new LoginPage.Result();
        center.login(game, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {
                popupFirst[0] = Game.dialog() instanceof AgaDialog;
                login.onLoginFinished(success, code, user);
            }
        });
        Activity page = LoginPage.open(game);
        // An HTTP error on the login page whose response names no encoding shows the error view.
        WebView webView = LoginPage.webView(page.getWindow().getDecorView());
        // The request uses the URL the page last loaded, so the client treats the error as one for
        // the page itself.
        final Uri url = Uri.parse(Shadows.shadowOf(webView).getLastLoadedUrl());
        // WebResourceRequest is an interface, so a dynamic proxy answers getUrl with that URL,
        // isForMainFrame with true, and every other method with Boolean false.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? url : method.getName().equals("isForMainFrame"));
        // The response has a null encoding and status 500, matching the case the comment above
        // describes.
        Shadows.shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request,
                new WebResourceResponse("text/html", null, 500, "Server Error", new HashMap<String, String>(), null));
        assertFalse(webView.isShown());
        LoginPage.signIn(page, "alice");
        login.await();
        assertFalse(popupFirst[0]);
        // The popup shows only after the login was heard, and awaitDialog waits for it.
        Game.awaitDialog(AgaDialog.class);
        assertTrue(login.success);
        assertEquals(16, login.code);
        assertEquals("alice", login.user.getName());
        assertTrue(center.isLogin());
        assertEquals(login.user.getUid(), center.getCurrentAccount().getUid());
        assertEquals(login.user.getState(), center.getCurrentAccount().getState());

        // Within three seconds of a login, another login gives the same user at once.
        int calls = StubServer.calls.size();
        LoginPage.Result again = new LoginPage.Result();
        center.login(game, again);
        // No await here: a repeat within the three seconds answers synchronously inside login, and
        // the unchanged call count shows no server request was made.
        assertEquals(16, again.code);
        assertEquals(login.user.getUid(), again.user.getUid());
        assertEquals(calls, StubServer.calls.size());

        // Past those seconds (on the real clock), the last account, still valid, logs in again with code 20.
        Thread.sleep(3000);
        LoginPage.Result valid = new LoginPage.Result();
        center.login(game, valid);
        // The sleep uses the real clock because the three-second window is measured on it, not on
        // Robolectric's clock.
        assertEquals(20, valid.await().code);
        assertEquals(login.user.getUid(), valid.user.getUid());
    }
}
