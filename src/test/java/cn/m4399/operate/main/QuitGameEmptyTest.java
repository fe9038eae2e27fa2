/*
 * Tests the quit dialog when the server has no entries for the game. shouldQuitGame shows
 * QuitDialog with its title, and closing it reports false to the listener. exit.empty is set after
 * Game.init, so it only affects the quit request.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class QuitGameEmptyTest {

    @Test
    public void closeStays() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        // The server has no entries for this game: the dialog shows only its title and buttons.
        StubServer.settings.put("exit.empty", true);

        // A boxed Boolean, so null means the listener has not run yet; the wait below ends as soon
        // as it is set.
        final Boolean[] quit = new Boolean[1];
        OperateCenter.getInstance().shouldQuitGame(game, new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean q) {
                quit[0] = q;
            }
        });
        QuitDialog dialog = Game.awaitDialog(QuitDialog.class);
        assertEquals("Quit the game?", Center.<TextView>view(dialog, "m4399_ope_quit_dialog_title").getText().toString());
        // The close icon means the player stays, so onQuitGame must get false.
        Game.click(dialog, "m4399_ope_quit_dialog_iv_close");
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return quit[0] != null;
            }
        });
        assertFalse(quit[0]);
    }
}
