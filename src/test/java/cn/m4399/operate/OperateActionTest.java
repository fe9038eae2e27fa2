/*
 * Exercises OperateAction, which turns a key into an action the server defines and opens WeChat or
 * Weibo for the game. The first test gives StubServer an sdk_gift action that opens the game box,
 * with a download as fallback, and checks perform's return code before and after a box is
 * installed. The second checks the Weibo answer, the WeChat search and the code heard once the
 * game leaves the foreground.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OperateActionTest {
    @Test
    public void supportAndPerform() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        // The server's action for the key: the game box's gift page, else the game box download.
        StubServer.settings.put("action.sdk_gift", new JSONObject()
                .put("action_type", "box")
                .put("action_args", new JSONObject().put("action", "com.m4399.gamecenter.action.ROUTER")
                        .put("extra", new JSONObject().put("routerUrl", "gift/list")))
                .put("fallback_type", "download")
                .put("fallback_args", new JSONObject().put("url", "https://sdk.example/gamebox/gamecenter.apk")
                        .put("title", "Game box").put("prompt", "Install the game box?")
                        .put("positive_text", "Install").put("negative_text", "Later")));

        Game.Heard support = new Game.Heard();
        OperateAction.support("sdk_gift", support);
        // A key the server defines is heard as 0. An unknown key makes perform return 37 directly.
        assertEquals(0, (int) support.await().code);
        assertEquals(37, OperateAction.perform("sdk_other"));

        // Without the game box the download is offered.
        assertEquals(34, OperateAction.perform("sdk_gift"));
        assertTrue(Game.awaitDialog(DownloadDialog.class).isShowing());

        Center.installGameBox("7.0.0.0", "com.m4399.gamecenter.action.ROUTER");
        // With a box that handles the router action installed, perform returns 31 and starts it
        // with the routerUrl from action_args and the logged-in uid.
        assertEquals(31, OperateAction.perform("sdk_gift"));
        Intent gift = Shadows.shadowOf(game).getNextStartedActivity();
        assertEquals("gift/list", gift.getStringExtra("routerUrl"));
        assertEquals("10001", gift.getStringExtra("uid"));
    }

    @Test
    public void wechatAndWeibo() throws Exception {
        Game.launch();
        // The game runs in its own resumed activity so it can later be paused and stopped.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Activity game = screen.get();
        Game.initLoggedIn(game);

        Game.Heard weibo = new Game.Heard(), searched = new Game.Heard();
        OperateAction.startWeibo(game, "5123", weibo);
        assertEquals(3, (int) weibo.await().code);

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new android.content.pm.ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        // Registering a package under WeChat's name makes the package manager report WeChat as
        // installed.
        Shadows.shadowOf(game.getPackageManager()).installPackage(wechat);
        OperateAction.startWechat(game, "gh_game", searched);
        // The account id is copied for the WeChat search, then WeChat opens.
        assertEquals("gh_game", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        Center.later(1000);
        assertEquals("com.tencent.mm.ui.LauncherUI", Shadows.shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // No code is heard while the game is still in front, even though WeChat has been started.
        assertNull(searched.code);
        // The game goes to the background behind WeChat.
        screen.pause().stop();
        assertEquals(0, (int) searched.await().code);
    }
}
