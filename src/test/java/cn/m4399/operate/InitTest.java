/*
 * Covers initialisation that ends without a logged-in user. A plain start reports failure with an
 * empty uid. A start where StubServer turns the update switch on and fails the upgrade check must
 * still end, and the test proves the check ran by finding an upgrade-check request among the calls
 * made after it began.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void withoutSavedUserEndsNotLoggedIn() throws Exception {
        Game.Init init = Game.init(Game.launch());
        assertFalse(init.success);
        assertEquals("", init.user.getUid());
        assertEquals("3.18.0.682", OperateCenter.getVersion());
    }

    @Test
    public void failedUpgradeCheckStillEnds() throws Exception {
        Activity activity = Game.launch();
        StubServer.settings.put("switch.update", true);
        StubServer.settings.put("upgrade.error", true);
        int sent = StubServer.calls.size();
        Game.Init init = Game.init(activity);
        assertFalse(init.success);
        boolean checked = false;
        for (StubServer.Call call : StubServer.calls.subList(sent, StubServer.calls.size())) {
            checked |= call.path.endsWith("upgrade-check.html");
        }
        assertTrue(checked);
    }
}
