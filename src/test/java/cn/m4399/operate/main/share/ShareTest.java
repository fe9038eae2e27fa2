/*
 * Shares the game through a share sheet that the SDK opens as an OperateActivity. The sheet has
 * two grids: channels inside the game box, and channels outside it. Choosing an inside channel
 * starts the box's SHARE action for a result, carrying the channel and share data. Choosing the
 * first outside channel fetches a picture and repopulates the inside grid with one channel.
 * Choosing that channel shares the picture's uri as image content.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareToFeed() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        // With a game box that answers the SHARE action, the inside channels go through it.
        Center.installGameBox("7.0.0.0", "com.m4399.gamecenter.action.SHARE");

        OperateCenter.getInstance().share(game);
        Activity sheet = Center.next(game, OperateActivity.class);

        // The stand-in's title and channels: three in the game box, five outside.
        assertEquals("Share the game", ((TextView) sheet.findViewById(Res.id("m4399_ope_id_tv_share_title"))).getText().toString());
        GridView internal = sheet.findViewById(Res.id("m4399_ope_id_gv_share_internal"));
        GridView external = sheet.findViewById(Res.id("m4399_ope_id_gv_share_external"));
        assertEquals(3, internal.getAdapter().getCount());
        assertEquals(5, external.getAdapter().getCount());

        // Position 0 of the inside grid carries the feed channel, as the extra below confirms.
        internal.performItemClick(internal.getAdapter().getView(0, null, internal), 0, 0);
        ShadowActivity.IntentForResult share = Shadows.shadowOf(sheet).getNextStartedActivityForResult();
        Intent intent = share.intent;
        assertEquals("com.m4399.gamecenter.action.SHARE", intent.getAction());
        assertEquals("feed", intent.getStringExtra("to_channel"));
        // The share data names the game by the key it was configured with.
        assertTrue(intent.getStringExtra("shareData").contains(Game.GAME_KEY));

        // Picture: the stand-in's picture is fetched, then the picture channels share it.
        external.performItemClick(external.getAdapter().getView(0, null, external), 0, 0);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid is repopulated only once the picture is fetched, so this waits for it
                // to hold the single picture channel.
                return internal.getAdapter().getCount() == 1;
            }
        });
        internal.performItemClick(internal.getAdapter().getView(0, null, internal), 0, 0);
        // The earlier started intent was already taken, so this reads the one started by the
        // picture channel.
        intent = Shadows.shadowOf(sheet).getNextStartedActivityForResult().intent;
        assertEquals("image", intent.getStringExtra("content_type"));
        // The shared uri points at the fetched file, named picture.png.
        assertTrue(intent.getStringExtra("image_uri").endsWith("picture.png"));
    }
}
