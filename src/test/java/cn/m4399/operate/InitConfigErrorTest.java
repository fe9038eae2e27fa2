/*
 * With the stub server reporting a config error, init shows a quit dialog naming the game key.
 * Confirming it ends init with failure and an empty user, shows the config-error toast, finishes
 * the activity and kills the process. Init is run by hand here because Game.init would block until
 * success is set, and the dialog must be clicked first.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitConfigErrorTest {

    @Test
    public void configErrorEndsNotLoggedInAndQuits() throws Exception {
        Activity activity = Game.launch();
        StubServer.settings.put("conf.error", true);
        final Game.Init init = new Game.Init();
        OperateCenter.getInstance().setConfig(Game.config(activity));
        OperateCenter.getInstance().init(activity, init);
        Dialog quit = Game.awaitDialog(ConfirmDialog.class);
        TextView title = quit.findViewById(Res.id("m4399_id_tv_dialog_title"));
        assertEquals("Unknown game key: " + Game.GAME_KEY, title.getText().toString());
        // Game.click idles, so the listener, toast and finish have run before the asserts below.
        Game.click(quit, "m4399_id_tv_positive");

        assertFalse(init.success);
        // Even on failure the user is not null; its uid is empty.
        assertEquals("", init.user.getUid());
        assertEquals(Res.getString(Res.string("m4399_ope_init_config_error")), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
