/*
 * Checks the in-box upgrade call against the stub server in two rounds on the same activity and
 * listener. With the stub reporting version code 2, the call must start an activity with the box's
 * game-details action and leave the listener silent. With the version set to 0, no activity is
 * awaited and the listener must report code 3. The stub's settings map is shared state, so the
 * version is changed before each call.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UpgradeInGameBoxTest {

    @Test
    public void opensTheGameInTheBoxWhenNewerElseSaysSo() throws Exception {
        // The game box app is on the device; its game page answers the box's action.
        Center.installGameBox("7.0.0.0", "com.m4399.gamecenter.action.GAME_DETAILS");
        final Activity activity = Game.launch();
        StubServer.settings.put("switch.update", true);
        StubServer.settings.put("game.version_code", 2);
        Game.init(activity);

        // A one-slot array so the anonymous listener can store the code. Null means the listener
        // was never called, which is what the first round asserts.
        final Integer[] code = {null};
        OpeResultListener listener = new OpeResultListener() {
            @Override
            public void onResult(int c, String message) {
                code[0] = c;
            }
        };
        OperateCenter.getInstance().upgradeInGameBox(activity, listener);
        // This waits on the started activity, not on the listener, because in the first round the
        // listener is expected never to fire.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // The wait used peek, which leaves the intent queued, so get still finds it here and takes
        // it off the queue.
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(code[0]);

        // The same listener and array are reused and code[0] is still null from round one, so the
        // wait below ends only when this second call reports.
        StubServer.settings.put("game.version_code", 0);
        OperateCenter.getInstance().upgradeInGameBox(activity, listener);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] != null;
            }
        });
        assertEquals(Integer.valueOf(3), code[0]);
    }
}
