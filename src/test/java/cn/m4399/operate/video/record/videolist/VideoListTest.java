/*
 * Fills VideoStorage with two recordings and one draft, then opens My videos from the record menu.
 * It switches to drafts, deletes the draft in edit mode, and checks the grid, the storage lists
 * and the file on disk. store waits for each row to exist, so setUp leaves all three rows in place
 * before the menu opens.
 */
package cn.m4399.operate.video.record.videolist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.Videos;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.VideoStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My videos and drafts, opened from the record menu, list the stored videos; delete removes one.
 * The record menu opens once a process (its state stays), so the lists share one test.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private Activity game;
    private File first;
    private File second;
    private File draft;

    @Before
    public void setUp() throws Exception {
        game = Game.launch();
        Game.initLoggedIn(game);
        // Two rows of type 0 and one of type 1, so My videos expects 2 and drafts expects 1.
        first = store("first.mp4", 0);
        second = store("second.mp4", 0);
        draft = store("draft.mp4", 1);
        ShadowStatFs.registerStats(first.getParentFile(), 100000, 100000, 100000);
    }

    @Test
    public void listsShowTheStoredVideosAndDeleteRemovesOne() throws Exception {
        OperateActivity page = openMyVideos();
        GridView grid = page.findViewById(Res.id("m4399_record_video_grid_videos"));
        // Only the two recordings; the draft is not in this tab.
        assertEquals(2, grid.getAdapter().getCount());

        page.findViewById(Res.id("m4399_record_id_nav_tv_drafts")).performClick();
        Game.idle();
        grid = page.findViewById(Res.id("m4399_record_video_grid_videos"));
        assertEquals(1, grid.getAdapter().getCount());
        TextView editTime = grid.getChildAt(0).findViewById(Res.id("m4399_record_drafts_item_edit_time"));
        // The edit time is shown as a four-digit year followed by two-digit month, day, hour,
        // minute and second.
        assertTrue(editTime.getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        // Edit, pick the draft, delete, confirm.
        page.findViewById(Res.id("m4399_record_id_nav_tv_edit")).performClick();
        // In edit mode a click selects the item instead of opening it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        page.findViewById(Res.id("m4399_ope_record_video_delete")).performClick();
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        Game.idle();

        // This is the same grid view taken after switching tabs, so its adapter now reflects the
        // delete.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, storage().listPublished().length);
        // The recordings are untouched: listPublished is empty while listRecords still holds both.
        assertEquals(2, storage().listRecords().length);
        // The delete removes the draft's file, not only its row.
        assertFalse(draft.exists());
    }

    /** The record menu, then its "My videos" item. */
    private OperateActivity openMyVideos() throws Exception {
        RecordHelper.startRecordIfAllowed(game);
        Game.idle();
        // The first time, the help comes before the menu.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_id_tv_positive")).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ViewGroup myVideos = menu.findViewById(Res.id("m4399_ope_id_record_menu_my_video"));
        TextView count = myVideos.findViewById(Res.id("m4399_record_id_menu_prompt"));
        // The menu's count is 2, the two recordings without the draft.
        assertEquals("2", count.getText().toString());

        // A moment later (the item ignores taps in its first half second).
        Videos.runFor(1000);
        myVideos.performClick();
        // Robolectric only records the start, so the page is built from that intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        Game.idle();
        return page;
    }

    /** A real video and its row, stored the way a recording (type 0) or a saved draft (1) is. */
    private File store(String name, int type) throws Exception {
        final File video = Videos.make(game, name, 3);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // A draft row comes from setOutputPath; a recording row comes from generateThumbnails at
        // time 0.
        if (type == 1) {
            RecordHelper.setOutputPath(video.getPath());
        } else {
            storage().generateThumbnails(video.getPath(), 0);
        }
        // A row may appear later than the call that makes it, so each store waits until findByKey
        // finds its row.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage().findByKey(video.getPath()) != null;
            }
        });
        return video;
    }

    private static VideoStorage storage() {
        return RecordContainer.getInstance().storage;
    }
}
