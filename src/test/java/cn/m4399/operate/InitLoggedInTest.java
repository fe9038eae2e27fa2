/*
 * Starts the SDK with a saved user and checks that initialisation ends logged in as that user,
 * then that the server set on OperateCenter reaches later requests. After setServer("12") it opens
 * the game protocol and searches the StubServer calls made since for the protocol page request,
 * whose device parameter must carry the serial. A later setServer("s1") must end in the account
 * server error toast.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitLoggedInTest {

    @Test
    public void savedUserEndsLoggedInAndTakesItsServer() throws Exception {
        Activity activity = Game.launch();
        Game.Init init = Game.initLoggedIn(activity);
        assertTrue(init.success);
        assertEquals("10001", init.user.getUid());
        assertEquals("player10001", init.user.getName());

        OperateCenter.getInstance().setServer("12");
        // Calls recorded before this index come from initialisation, so the search starts here and
        // only new requests count.
        final int sent = StubServer.calls.size();
        OperateCenter.getInstance().gameProtocol(activity, Game.config(activity), new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
            }
        });
        final StubServer.Call[] protocol = new StubServer.Call[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = sent; i < StubServer.calls.size(); i++) {
                    if (StubServer.calls.get(i).path.endsWith("gameProtocol-index.html")) {
                        protocol[0] = StubServer.calls.get(i);
                    }
                }
                return protocol[0] != null;
            }
        });
        // device is a JSON string; with "{}" passed for an absent parameter, getString would throw
        // instead of comparing.
        assertEquals("12", new JSONObject(protocol[0].param("device", "{}")).getString("SERVER_SERIAL"));

        OperateCenter.getInstance().setServer("s1");
        Game.idle();
        assertEquals(Res.getString(Res.string("m4399_ope_api_account_server_error")), ShadowToast.getTextOfLatestToast());
    }
}
