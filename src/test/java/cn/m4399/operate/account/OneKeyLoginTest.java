/*
 * Checks that a login with one-key login switched on, but no carrier service to use, still
 * succeeds with code 16, and that the last label page the server was asked for carries the switch
 * key shown.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {

    @Test
    public void withoutACarrierServiceTheLoginFallsBackToTheLoginPage() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("login.one_key", true);

        LoginPage.Result login = LoginPage.login(game, "heidi");
        assertTrue(login.success);
        assertEquals(16, login.code);
        assertEquals("sdk_third_login_swith", LoginPage.last("/openapiv2/label-index.html").param("key", ""));
    }
}
