/*
 * Checks StorageSpaceChecker against a directory whose free space is set through ShadowStatFs.
 * With too little space, the listener gets a failed result and a dialog shows. The dialog's
 * positive button opens the internal storage settings, and the dialog stays up while the host is
 * paused. When the host resumes with more space registered, the dialog closes by itself.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The low-storage guard that recording and export go through: under 50 MB free it refuses and
 * offers to free space.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageSpaceCheckerTest {

    @Test
    public void lowSpaceRefusesAndOffersTheStorageSettings() throws Exception {
        Game.launch();
        // A separate host activity driven by a controller, so it can be paused and resumed around
        // the settings screen.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Activity game = host.get();
        Game.init(game);
        File dir = new File(game.getExternalFilesDir(null), "op_video");
        dir.mkdirs();
        // 40 MB free (blocks of 4 KB).
        ShadowStatFs.registerStats(dir, 100000, 10000, 10000);

        final AtomicReference<AlResult<Void>> result = new AtomicReference<>();
        new StorageSpaceChecker().checkSpace(game, dir.getPath(), new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> r) {
                result.set(r);
            }
        });
        Game.idle();
        assertFalse(result.get().success());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Paused before the tap, as if the settings screen covered the game; the dialog must
        // outlast the pause.
        host.pause();
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS", shadowOf(game).getNextStartedActivity().getAction());
        assertTrue(dialog.isShowing());

        // Back with space freed: the dialog goes by itself.
        ShadowStatFs.registerStats(dir, 100000, 20000, 20000);
        host.resume();
        assertFalse(dialog.isShowing());
    }
}
