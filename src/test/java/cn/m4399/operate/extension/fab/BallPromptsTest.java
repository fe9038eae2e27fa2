/*
 * Tests the tips shown with the floating ball after login when switch.assist is on. The test finds
 * the FabPopupView among the views of the game's window manager and steps through its items with
 * onNextClick. It then follows the message tip's link and logs out at once. The message list
 * dialog should still load its page, with the player already logged out.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BallPromptsTest {

    @Test
    public void promptsAfterLogin() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("switch.assist", true);
        Game.initLoggedIn(game);
        // The ball and its popup are added after a delay, so time is let pass before the window
        // views are searched.
        Center.later(2000);

        // After login the ball comes with its tips: how to hide it, the server's prompt, a new message.
        FabPopupView tip = null;
        // If several popups are attached, the last one in the list is kept.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (v instanceof FabPopupView) {
                tip = (FabPopupView) v;
            }
        }
        assertNotNull(tip);
        assertEquals("Hide the ball", tip.item.title);
        tip.onNextClick(true);
        assertEquals("New gift", tip.item.title);
        tip.onNextClick(true);
        assertEquals("You have a new message", tip.item.content);

        // Its link opens the message list page, also when the player logs out while its address is asked for.
        tip.onLookClick();
        // Logout happens straight after the click, before the page's address has come back.
        OperateCenter.getInstance().logout();
        UserCenterHtmlDialog messages = Game.awaitDialog(UserCenterHtmlDialog.class);
        assertFalse(OperateCenter.getInstance().isLogin());
        WebView page = Center.view(messages, "m4399_native_webview");
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("https://m.gameapi.example/complaint/list.html"));
    }
}
