/*
 * Tests phone binding on the SDK's web pages through LoginPage. The stub server's bind.phone
 * setting makes a bind page follow login, either required or optional. Each test drives that page
 * by calling its bindPhoneCallback script object or by finishing it. state reads
 * checkBindPhoneState as one "code message" string, so expected values look like "0 " with a
 * trailing space. setUp initialises the game for each test, and the After hook logs out so no
 * session carries into the next test.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.Game;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    Activity game;

    @Before
    public void setUp() throws Exception {
        game = Game.launch();
        Game.init(game);
    }

    @After
    public void logOut() {
        OperateCenter.getInstance().logout();
    }

    @Test
    public void loginGoesOnOnceTheRequiredBindPageReportsThePhoneBound() throws Exception {
        StubServer.settings.put("bind.phone", "required");
        LoginPage.Result login = new LoginPage.Result();
        OperateCenter.getInstance().login(game, login);
        LoginPage.signIn(LoginPage.open(game), "erin");
        // Because bind.phone is required, the second page the game starts after signing in is the
        // bind page.
        Activity bind = LoginPage.open(game);
        ((LoginBindPhone.BindPhoneFragment) LoginPage.script(bind, "bindPhoneCallback")).onResult(2, "Bound");
        // This finishes the page's lifecycle if the callback closed it. The login result is
        // awaited only after that.
        LoginPage.destroyIfFinishing(bind);
        assertTrue(login.await().success);
        assertEquals(16, login.code);
    }

    @Test
    public void leavingTheRequiredBindPageWithoutAPhoneLogsThePlayerOut() throws Exception {
        StubServer.settings.put("bind.phone", "required");
        // The login's check brings judy a popup, held until her login ends.
        StubServer.settings.put("aga.popups", new JSONArray().put(StubServer.obj("type", 1, "content", "For judy.",
                "buttons", new JSONArray().put(StubServer.obj("name", "Go on", "func", "exit_popup")))));
        LoginPage.Result login = new LoginPage.Result();
        OperateCenter.getInstance().login(game, login);
        LoginPage.signIn(LoginPage.open(game), "judy");
        Activity bind = LoginPage.open(game);
        // The player already counts as logged in while the required bind page is open.
        assertTrue(OperateCenter.getInstance().isLogin());
        // Leaving the page without a callback binds nothing. The login ends in a logout and the
        // listener is never called, so success stays null.
        bind.finish();
        LoginPage.destroyIfFinishing(bind);
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals(null, login.success);

        // Her popup is not shown to the next player once he is told of his login.
        StubServer.settings.put("bind.phone", "");
        StubServer.settings.put("aga.popups", new JSONArray());
        LoginPage.Result next = new LoginPage.Result();
        OperateCenter.getInstance().login(game, next);
        LoginPage.signIn(LoginPage.open(game), "walt");
        assertTrue(next.await().success);
        // The idle lets any queued popup show before the shown dialogs are scanned. None may be an
        // AgaDialog, since the popups for this login were cleared to an empty array.
        Game.idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AgaDialog);
        }
    }

    @Test
    public void bindPhoneReportsWhatTheBindPageSentAndTheStateFollowsTheUser() throws Exception {
        StubServer.settings.put("bind.phone", "optional");
        LoginPage.Result login = new LoginPage.Result();
        OperateCenter.getInstance().login(game, login);
        LoginPage.signIn(LoginPage.open(game), "frank");
        // The optional bind page at login: closing it lets the login go on.
        Activity skipped = LoginPage.open(game);
        skipped.finish();
        LoginPage.destroyIfFinishing(skipped);
        assertTrue(login.await().success);
        assertEquals("0 ", state());

        // The page's cancel (2) reaches the game as code 1, not success 0, and binds nothing.
        Result cancelled = bindPhone();
        ((BindPhoneFragment) LoginPage.script(cancelled.page, "bindPhoneCallback")).onResult(2, "Cancelled");
        LoginPage.destroyIfFinishing(cancelled.page);
        assertEquals("1 Cancelled", cancelled.await());
        assertEquals("0 ", state());

        // The page's success code 1 with a masked number reaches the game as code 0 with that
        // number. state then reports code 1 with the same number.
        Result done = bindPhone();
        ((BindPhoneFragment) LoginPage.script(done.page, "bindPhoneCallback")).onResult(1, "139****2222");
        LoginPage.destroyIfFinishing(done.page);
        assertEquals("0 139****2222", done.await());
        assertEquals("1 139****2222", state());

        // Finishing the bind page without any callback reports code 1 with the SDK's cancel-bind
        // string resource.
        Result closed = bindPhone();
        closed.page.finish();
        LoginPage.destroyIfFinishing(closed.page);
        assertEquals("1 " + Res.getString(Res.string("m4399_ope_bind_phone_cancel_bind")), closed.await());

        // After logout, a login whose callback URL carries a phone parameter sets the bound state
        // directly, with the middle digits masked.
        OperateCenter.getInstance().logout();
        LoginPage.Result phone = new LoginPage.Result();
        OperateCenter.getInstance().login(game, phone);
        LoginPage.go(LoginPage.open(game), LoginPage.CALLBACK + "?username=grace&phone=13800001111");
        assertTrue(phone.await().success);
        assertEquals("1 138****1111", state());
    }

    /**
     * Starts the bind call and opens the page it launches. The page is kept on the result so a
     * test can drive it and then destroy it.
     */
    Result bindPhone() throws Exception {
        Result result = new Result();
        OperateCenter.getInstance().bindPhone(game, result);
        result.page = LoginPage.open(game);
        return result;
    }

    /**
     * Returns heard without waiting, so checkBindPhoneState must call the listener before it
     * returns. Otherwise the result is null.
     */
    static String state() {
        Result result = new Result();
        OperateCenter.getInstance().checkBindPhoneState(result);
        return result.heard;
    }

    /**
     * heard is volatile because await polls it. It holds the code and message joined by a single
     * space.
     */
    static class Result implements OpeResultListener {
        volatile String heard;
        Activity page;

        @Override
        public void onResult(int code, String message) {
            heard = code + " " + message;
        }

        String await() throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return heard != null;
                }
            });
            return heard;
        }
    }
}
