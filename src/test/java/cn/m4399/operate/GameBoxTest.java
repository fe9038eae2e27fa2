/*
 * Checks the game-box pages. With the box app absent, the forum call shows a download dialog. Once
 * Center fakes the app as installed, the forum, game detail and box start calls each launch an
 * intent carrying the config's ids and the signed-in user. The test signs in through initLoggedIn
 * because the forum intent carries the user's uid.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import cn.m4399.operate.provider.SdkProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameBoxTest {

    /**
     * Waits until an intent has been started, then takes it. getNextStartedActivity removes it, so
     * the next call sees only the following page.
     */
    private static Intent started(final Activity game) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shadows.shadowOf(game).peekNextStartedActivity() != null;
            }
        });
        return Shadows.shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void gameBoxPages() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);

        // Without the game box app the forum offers to download it.
        OperateCenter.getInstance().showGameForum(game);
        assertTrue(Game.awaitDialog(DownloadDialog.class).isShowing());
        // awaitDialog fetches the same showing dialog again, so it can be dismissed before the box
        // is installed.
        Game.awaitDialog(DownloadDialog.class).dismiss();

        Center.installGameBox("7.0.0.0", Intent.ACTION_MAIN, "com.m4399.gamecenter.action.FORUMS_DETAILS",
                "com.m4399.gamecenter.action.GAME_DETAILS");
        OperateCenter.getInstance().showGameForum(game);
        Intent forum = started(game);
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        // Expected values come from the SDK's loaded config and user rather than fixed numbers, so
        // they follow whatever the stub server returned.
        assertEquals(SdkProvider.getInstance().getConfig().gamebox.forumsId, forum.getIntExtra("forums_id", 0));
        assertEquals(SdkProvider.getInstance().getUser().uid, forum.getStringExtra("uid"));

        OperateCenter.getInstance().showGameDetail(game);
        Intent detail = started(game);
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", detail.getAction());
        // game_id is sent here as a string, unlike the int extra the exclusive agent's hub page
        // uses.
        assertEquals(String.valueOf(SdkProvider.getInstance().getConfig().gamebox.boxId), detail.getStringExtra("game_id"));

        OperateCenter.getInstance().startGameBox(game);
        assertEquals("com.m4399.gamecenter", started(game).getPackage());
    }
}
