/*
 * Opens the publish dialog through RecordHelper.saveRecord, as the editor's publish button does,
 * and checks its sharing channels. It covers their order, the paths taken when an app is missing,
 * sending the video to an installed messaging app through a FileProvider URI, and routing it to an
 * installed game box. Each test makes its own source video with a registered 3000 ms length. The
 * listener's result lands in a field so the tests can check whether the publish counted as a
 * success.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.Videos;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordContainer;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Publishing a video: the game box, QQ and WeChat channels of the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishDialogTest {
    private Activity game;
    private File video;
    /**
     * Null until the listener fires, so reading success() before then throws; each publish() call
     * overwrites it.
     */
    private final AtomicReference<AlResult<Void>> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        game = Game.launch();
        Game.init(game);
        video = Videos.make(game, "publish.mp4", 3);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // FileProvider keeps the roots of the first test's files dir; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void channelsOfferTheGameBoxDownloadWhenTheBoxIsAbsent() throws Exception {
        PublishDialog dialog = publish();
        GridView channels = dialog.findViewById(Res.id("m4399_ope_share_gv_channel"));
        // Three channels, in the fixed order the titles below check.
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals("Game box", title(channels, 0));
        assertEquals("QQ", title(channels, 1));
        assertEquals("WeChat", title(channels, 2));

        // No WeChat here: the dialog says so.
        channels.performItemClick(channels.getChildAt(2), 2, 2);
        // A missing app is reported by a toast carrying the dialog's own string.
        assertEquals(game.getString(Res.string("m4399_ope_share_install_wechat_worn")), ShadowToast.getTextOfLatestToast());

        // No game box: its download is offered.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        // Compared by class name, since this dialog class is not imported here.
        assertEquals("cn.m4399.operate.DownloadDialog", ShadowDialog.getLatestDialog().getClass().getName());

        // Closing the dialog is no publish.
        dialog.findViewById(Res.id("m4399_ope_share_iv_close")).performClick();
        // Closing delivers a result, and that result is not a success.
        assertFalse(result.get().success());
    }

    @Test
    public void qqGetsTheVideo() throws Exception {
        // A bare PackageInfo under the app's package name is enough for the package manager to
        // report it as installed.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);

        GridView channels = publish().findViewById(Res.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        // The video gets its row (and thumbnail) first, then it is sent.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage().findByKey(video.getPath()) != null;
            }
        });
        Videos.runFor(500);

        // getNextStartedActivity pops the send, so the null check at the end asks whether a second
        // activity was started.
        Intent send = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The send names a component in the app directly instead of leaving the choice to a
        // chooser.
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the SDK's own provider, not a file path, and its path
        // ends in op_video/publish.mp4.
        assertEquals("cn.m4399.operate.operate.FileProvider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/op_video/publish.mp4"));
        assertTrue(result.get().success());
        // A published video stays in My videos.
        assertEquals(StorageModel.TYPE_LOCAL, storage().findByKey(video.getPath()).getType());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void gameBoxOfATwoDigitVersionGetsTheVideo() throws Exception {
        // Game box "6.10.0" is newer than the 6.7.0 / 6.8.0 a publish needs, so the video reaches it.
        Center.installGameBox("6.10.0", GameBoxIntentBuilder.ACTION_ROUTER, Intent.ACTION_MAIN);
        StubServer.settings.put("screencap.share_time", 3);
        // Gives this video a preview frame at time 0, which the other tests here never register.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        GridView channels = publish().findViewById(Res.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances 100 ms so delayed work can run; peek leaves the intent in
                // place for the get below.
                Videos.runFor(100);
                return shadowOf(game).peekNextStartedActivity() != null;
            }
        });

        Intent box = shadowOf(game).getNextStartedActivity();
        assertEquals(GameBoxIntentBuilder.ACTION_ROUTER, box.getAction());
        // The box is routed to its publish page, with the local video path as an extra.
        assertEquals("playervideo/publish", box.getStringExtra("routerUrl"));
        assertTrue(box.getStringExtra("video_path").endsWith("/op_video/publish.mp4"));
        assertTrue(result.get().success());
    }

    /** What the editor's publish button does with the clip. */
    private PublishDialog publish() {
        // The listener only stores the result; the dialog itself is read off the latest shown
        // dialog.
        RecordHelper.saveRecord(game, video.getPath(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> r) {
                result.set(r);
            }
        });
        Game.idle();
        // The cast fails with ClassCastException if the newest dialog is anything else.
        return (PublishDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(GridView channels, int position) {
        // Reads a laid-out child, so the position must already have a view in the grid.
        return ((TextView) channels.getChildAt(position).findViewById(Res.id("m4399_ope_share_item_tv"))).getText().toString();
    }

    private static VideoStorage storage() {
        return RecordContainer.getInstance().storage;
    }
}
