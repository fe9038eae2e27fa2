/*
 * Tests sign-in through an installed game box. With the stub's login.box setting on, login opens
 * the SDK's host page, which starts the box's OAuth action for a result. The test answers that
 * request as the box would, with a refresh token that the stub maps to a user. It expects the
 * login to finish with code 16 for that user.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GameBoxLoginTest {

    /** With the box first in the conf (stand-in "login.box") and the box installed, the box signs the player in. */
    @Test
    public void loginThroughTheGameBox() throws Exception {
        Activity game = Game.launch();
        Center.installGameBox("7.0.0.0", "com.m4399.gamecenter.action.OAUTH");
        StubServer.settings.put("login.box", 1);
        Game.init(game);
        LoginPage.Result login = new LoginPage.Result();
        OperateCenter.getInstance().login(game, login);
        Activity host = LoginPage.open(game);
        // The host page, not the game, starts the box for a result, so the request is read from
        // the host's shadow.
        ShadowActivity.IntentForResult box = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", box.intent.getAction());

        // The box's player signs in there; it hands back the refresh token the platform gave it.
        StubServer.settings.put("refresh.box-bob", StubServer.obj("username", "bob"));
        // The reply is matched to the request by its intent, so box.intent is passed back. The
        // refresh_token value equals the suffix of the refresh.* key set just above, which is how
        // the stub finds the user.
        Shadows.shadowOf(host).receiveResult(box.intent, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", "box-bob").putExtra("account_type", "4399").putExtra("udid", "udid-bob"));
        assertEquals(16, login.await().code);
        assertEquals("bob", login.user.getName());
    }
}
