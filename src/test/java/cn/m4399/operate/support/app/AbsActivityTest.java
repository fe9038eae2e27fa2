/*
 * Page reads its keep flag from its arguments and counts every back offered to it. A host is
 * started through AbsActivity.Launcher with one page, and a second page is put on the back stack.
 * Three backs then show the host's order: back is consumed by a page that keeps it, pops to the
 * first page once that page gives it up, and finishes on the first page. Calling finish afterwards
 * lets the page and the pending transition be checked.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.Game;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page host: back is offered to the visible page first, then pops the pages put on the back
 * stack, and on the first page finishes; finishing applies the finish animations and tells the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsActivityTest {

    /** A page that keeps back while it is told to, as a web page with history does. */
    public static class Page extends AbsFragment {
        /**
         * keep is what onBackPressed returns: true means the page consumed back. finished records
         * the host's finish call.
         */
        boolean keep, finished;
        /**
         * Counts every back offered to the page, whether kept or not.
         */
        int backs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no arguments, or no keep entry, the page does not keep back.
            keep = getArguments() != null && getArguments().getBoolean("keep");
        }

        @Override
        protected int getLayoutRes() {
            // Any layout will do here, because the page has no views to set up.
            return Res.layout("m4399_ope_support_dialog_confirm_message");
        }

        @Override
        protected void initViews() {
        }

        @Override
        public void onActivityFinish() {
            finished = true;
        }

        @Override
        public boolean onBackPressed() {
            backs++;
            return keep;
        }
    }

    @Test
    public void backGoesToThePageThenTheBackStack() {
        // The SDK is configured and started before the launcher is used. The finish animations
        // asserted at the end are read from AlContext.options().
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkInitializer initializer = SdkInitializer.getInstance();
        initializer.setConfig(Game.config(game));
        initializer.start(game);

        // Starts OperateActivity with Page as its first page and keep false. Robolectric only
        // records the intent, so the host is built from it below.
        AbsActivity.Launcher(game, OperateActivity.class).fragment(Page.class).arg("keep", false).start();
        Intent intent = shadowOf(game).getNextStartedActivity();
        AbsActivity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        Page first = (Page) host.findVisibleFragment();

        Bundle args = new Bundle();
        args.putBoolean("keep", true);
        Page second = (Page) AbsFragment.create(Page.class, args);
        // The true flag puts the second page on the back stack, so a later back can pop to the
        // first.
        host.replaceFragment(second, true);
        // Runs the main looper so the fragment transaction has taken effect before the visible
        // page is checked.
        Game.idle();
        assertSame(second, host.findVisibleFragment());

        // The second page keeps back, so it is counted once and stays visible.
        host.onBackPressed();
        assertEquals(1, second.backs);
        assertSame(second, host.findVisibleFragment());

        second.keep = false;
        // Now the page gives back up, so the host pops the back stack and the first page shows
        // again without finishing.
        host.onBackPressed();
        Game.idle();
        assertEquals(2, second.backs);
        assertSame(first, host.findVisibleFragment());
        assertFalse(host.isFinishing());

        // The first page has nothing beneath it, so its back finishes the host.
        host.onBackPressed();
        assertEquals(1, first.backs);
        assertTrue(host.isFinishing());

        // Robolectric's back finishes through its own shadow; the platform calls finish().
        host.finish();
        assertTrue(first.finished);
        assertEquals(AlContext.options().finishInAnim, shadowOf(host).getPendingTransitionEnterAnimationResourceId());
        assertEquals(AlContext.options().finishOutAnim, shadowOf(host).getPendingTransitionExitAnimationResourceId());
    }
}
