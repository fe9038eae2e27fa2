/*
 * Signs in while the stub server answers oauth with the exit setting, then checks that a confirm
 * dialog shows the refusal message and that its positive button dismisses it. The dialog is
 * awaited because it appears only after the sign-in round trip.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.account.LoginPage;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ExitPopupTest {

    /** An oauth answer 10225 (stand-in "oauth.exit") at sign-in shows the exit popup; its button closes it. */
    @Test
    public void oauthAnswerShowsTheExitPopup() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("oauth.exit", true);
        OperateCenter.getInstance().login(game, new LoginPage.Result());
        LoginPage.signIn(LoginPage.open(game), "carol");
        Dialog exit = Game.awaitDialog(ConfirmDialog.class);
        assertEquals("carol may not play now.",
                ((TextView) exit.findViewById(Res.id("m4399_component_tv_message"))).getText().toString());
        // Game.click also idles, so the dismissal has run before isShowing is checked.
        Game.click(exit, "m4399_id_tv_positive");
        assertFalse(exit.isShowing());
    }
}
