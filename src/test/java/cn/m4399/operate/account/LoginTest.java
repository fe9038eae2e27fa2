package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(Boolean.FALSE, early.success);
        assertEquals(21, early.code);

        Game.init(game);
        assertFalse(center.isLogin());
        assertEquals("", center.getCurrentAccount().getUid());

        LoginPage.Result login = LoginPage.login(game, "alice");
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
        assertEquals(16, again.code);
        assertEquals(login.user.getUid(), again.user.getUid());
        assertEquals(calls, StubServer.calls.size());
    }
}
