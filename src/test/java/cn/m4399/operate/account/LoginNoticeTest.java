/*
 * Checks three ways a login ends without a user, in sequence on one game instance. Declining the
 * agreement dialog shown when login.notice is on gives code 24. Accepting it and then backing out
 * of the login page gives 18. With the notice off, a callback with an empty user name gives 25 and
 * a toast. Each login gets its own Result so that an await cannot see an earlier answer.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LoginNoticeTest {

    @Test
    public void noUserWhenTheNoticeIsDeclinedThePageIsLeftOrTheSignInIsRefused() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("login.notice", true);

        LoginPage.Result declined = new LoginPage.Result();
        OperateCenter.getInstance().login(game, declined);
        // awaitDialog waits until the agreement dialog shows, and the button is found by its
        // resource id name.
        Game.click(Game.awaitDialog(AgreementDialog.class), "m4399_id_tv_negative");
        assertFalse(declined.await().success);
        assertEquals(24, declined.code);

        LoginPage.Result cancelled = new LoginPage.Result();
        OperateCenter.getInstance().login(game, cancelled);
        Game.click(Game.awaitDialog(AgreementDialog.class), "m4399_id_tv_positive");
        // Pressing back on the opened login page after accepting the notice cancels the login.
        LoginPage.open(game).onBackPressed();
        assertFalse(cancelled.await().success);
        assertEquals(18, cancelled.code);

        // The page's callback without a signed-in user: the server refuses it (10230), the player
        // sees why.
        StubServer.settings.put("login.notice", false);
        LoginPage.Result refused = new LoginPage.Result();
        OperateCenter.getInstance().login(game, refused);
        LoginPage.go(LoginPage.open(game), LoginPage.CALLBACK + "?username=");
        assertFalse(refused.await().success);
        assertEquals(25, refused.code);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
    }
}
