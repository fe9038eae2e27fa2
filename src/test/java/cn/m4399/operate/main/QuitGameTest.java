/*
 * Drives the quit prompt in a Robolectric-run game. Asking OperateCenter whether to quit shows a
 * QuitDialog: its positive button keeps the player, and its negative button lets the player leave.
 * One listener writes every answer into a shared one-slot array. The test clears that slot between
 * the two rounds so the second answer can be told apart from the first. The first round also opens
 * one entry and dismisses the download dialog it raises before the answer is given.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {
    /**
     * Null means no answer has been heard yet. It is a one-element array so the anonymous listener
     * can write to it.
     */
    private final Boolean[] quit = new Boolean[1];

    private final OperateCenter.OnQuitGameListener listener = new OperateCenter.OnQuitGameListener() {
        @Override
        public void onQuitGame(boolean q) {
            quit[0] = q;
        }
    };

    /**
     * Polls through Game.await until the listener has written a value. After this, unboxing the
     * slot in assertFalse or assertTrue cannot hit null.
     */
    private void awaitAnswer() throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return quit[0] != null;
            }
        });
    }

    @Test
    public void stayThenQuit() throws Exception {
        Activity game = Game.launch();
        Game.init(game);

        OperateCenter.getInstance().shouldQuitGame(game, listener);
        QuitDialog dialog = Game.awaitDialog(QuitDialog.class);
        // The stand-in's title, buttons and its five game box entries.
        assertEquals("Leaving already?", Center.<TextView>view(dialog, "m4399_ope_quit_dialog_title").getText().toString());
        assertEquals("Stay", Center.<TextView>view(dialog, "m4399_id_tv_positive").getText().toString());
        assertEquals(5, Center.<LinearLayout>view(dialog, "m4399_ope_id_ll_quit").getChildCount());

        // An entry opens its game box page; without the game box, its download is offered.
        LinearLayout entries = Center.view(dialog, "m4399_ope_id_ll_quit");
        // Index 1 is the second of the five entries counted above.
        entries.getChildAt(1).performClick();
        Game.awaitDialog(Class.forName("cn.m4399.operate.DownloadDialog").asSubclass(Dialog.class)).dismiss();

        Center.view(dialog, "m4399_id_tv_positive").performClick();
        awaitAnswer();
        assertFalse(quit[0]);
        assertFalse(dialog.isShowing());

        // Cleared so the next answer is known to come from the second dialog and not from the
        // first round's false.
        quit[0] = null;
        OperateCenter.getInstance().shouldQuitGame(game, listener);
        dialog = Game.awaitDialog(QuitDialog.class);
        TextView quitButton = Center.view(dialog, "m4399_id_tv_negative");
        assertEquals("Quit", quitButton.getText().toString());
        quitButton.performClick();
        // The answer comes 600 ms after the dialog closed.
        assertNull(quit[0]);
        // The null check just above shows that the click alone does not answer.
        Center.later(600);
        assertTrue(quit[0]);
    }
}
