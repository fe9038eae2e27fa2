/*
 * Tests the two endings of the face-verification flow against the stub server. Without a face
 * service the flow fails and uploads the failure; an order the server already marks as passed ends
 * at once. Each test inits the game, configures SdkFacade, starts a flow for a work order, and
 * waits on Heard until its callback sets code. Uploads are found afterwards by scanning the
 * server's recorded calls with last.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {

    /** What the game's StateCallback heard. */
    static final class Heard implements StateCallback {
        /**
         * code is written last and is volatile, so a poll that sees it set also sees message and
         * extra.
         */
        volatile Integer code;
        String message, extra;

        @Override
        public void onResult(int code, String message, String extra) {
            this.message = message;
            this.extra = extra;
            this.code = code;
        }

        void await() throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return code != null;
                }
            });
        }
    }

    /**
     * Without the face service the SDK stand-in fails its login: the failure is uploaded and the
     * game hears the vendor error (no numeric code: 421) with the order's agreement number.
     */
    @Test
    public void absentFaceServiceFails() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        SdkFacade.initWithConfig(game, new FvClient(Game.GAME_KEY, FvClient.GROUP_ALT));
        Heard heard = new Heard();
        SdkFacade.startFlow(game, new FvWorkOrder("10001", "order-1"), heard);
        heard.await();

        assertEquals(421, (int) heard.code);
        assertEquals("login:face verification service not available", heard.message);
        assertEquals("order-1", heard.extra);
        StubServer.Call upload = last("/facedetector/index-result.html");
        // isSuccess "0" marks the failed result, and uid is the work order's first argument.
        assertEquals("0", upload.param("isSuccess", null));
        assertEquals("10001", upload.param("uid", null));
    }

    /** An order the server already recorded as passed ends at once with 201, without the SDK. */
    @Test
    public void passedOrderIsNotVerifiedAgain() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("fv.result.order-2", "1");
        // Recorded calls are cleared first, so a null from last below proves this flow sent no
        // result upload.
        StubServer.calls.clear();
        SdkFacade.initWithConfig(game, new FvClient(Game.GAME_KEY, FvClient.GROUP_ALT));
        Heard heard = new Heard();
        SdkFacade.startFlow(game, new FvWorkOrder("10001", "order-2"), heard);
        heard.await();

        assertEquals(201, (int) heard.code);
        assertEquals(game.getString(cn.m4399.operate.support.Res.string("fv_success_history")), heard.message);
        assertEquals(null, last("/facedetector/index-result.html"));
    }

    /**
     * Returns the latest recorded call to this path, or null if there is none. The loop keeps
     * overwriting found, so the last match wins.
     */
    public static StubServer.Call last(String path) {
        StubServer.Call found = null;
        synchronized (StubServer.calls) {
            for (StubServer.Call call : StubServer.calls) {
                if (call.path.equals(path)) {
                    found = call;
                }
            }
        }
        return found;
    }
}
