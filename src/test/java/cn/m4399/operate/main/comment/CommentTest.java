/*
 * Checks that a comment request goes through the installed game box and that the server's record
 * of the comment closes the prompt. A CommentDialog's top button makes the game start an
 * OperateActivity. That activity starts the game box for a result. When the box returns RESULT_OK,
 * the SDK asks the server, thanks the user with a toast, and closes the dialog.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @Test
    public void commentInGameBox() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        // A game box of this version that answers the ROUTER action is what sends the comment
        // through it.
        Center.installGameBox("7.0.0.0", "com.m4399.gamecenter.action.ROUTER");

        OperateCenter.getInstance().comment(game);
        final CommentDialog dialog = Game.awaitDialog(CommentDialog.class);
        Button top = Center.view(dialog, "m4399_ope_id_btn_top");
        assertEquals("Comment now", top.getText().toString());
        top.performClick();

        // The comment page: the game's detail page in the game box, on its comment tab.
        Intent page = Shadows.shadowOf(game).getNextStartedActivity();
        Activity host = Robolectric.buildActivity(OperateActivity.class, page).setup().get();
        ShadowActivity.IntentForResult box = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.ROUTER", box.intent.getAction());
        assertEquals(3, box.intent.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));

        // The user comments there and comes back; the server now knows the comment.
        StubServer.settings.put("comment.done", true);
        Shadows.shadowOf(host).receiveResult(box.intent, Activity.RESULT_OK, null);
        // The dialog closes only after that check's answer arrives, so this waits rather than
        // asserting at once.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        assertEquals("Thank you for your comment", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }
}
