/*
 * Sends requests to one StubServer route that echoes back the status, delay and body the request
 * asks for. It checks the AlResult code each failure turns into. volley() runs a request through
 * the asynchronous path and waits for its listener. The synchronous test calls execute directly.
 * Envelope counts a reply as successful only by its code field and keeps the whole object. The two
 * paths share most codes but differ on a 500 status: 186 through Volley, 182 from a model-less
 * synchronous call.
 */
package cn.m4399.operate.support.network;

import android.app.Activity;

import cn.m4399.operate.Game;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The envelope {"code","message","result"} and the transport failures, as the SDK's models see
 * them: asynchronously through Volley and synchronously through HttpExecutor.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private static final String API = "https://sdk.example/test/answer";

    /** Checks the envelope's code as the SDK's models do. */
    public static class Envelope implements ResponseModel {
        /**
         * Holds the whole reply object handed to parse, so a test can read fields inside result.
         */
        JSONObject result;

        @Override
        public boolean isSuccess(int status, JSONObject obj) {
            // A reply counts as a success only when its code field is 200 under the JSONLint rule.
            // The HTTP status argument is not consulted.
            return new JSONLint().same(200, "code").on(obj);
        }

        @Override
        public void parse(JSONObject obj) {
            result = obj;
        }
    }

    /**
     * Registers the route before the SDK starts. Missing parameters mean no sleep, status 200 and
     * an empty body, and any other status is thrown as that HTTP status.
     */
    private static void start() throws Exception {
        // Answers the status, the delay and the body the request asks for.
        StubServer.route("/test/answer", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                // The sleep lets a test go past the client's timeout.
                Thread.sleep(Long.parseLong(call.param("sleep", "0")));
                int status = Integer.parseInt(call.param("status", "200"));
                if (status != 200) {
                    throw new StubServer.Status(status);
                }
                return call.param("body", "");
            }
        });
        Activity activity = Game.launch();
        SdkInitializer initializer = SdkInitializer.getInstance();
        initializer.setConfig(Game.config(activity));
        initializer.start(activity);
    }

    /**
     * The listener runs asynchronously, so its result is passed out through a one-slot array and
     * read after Game.await sees it filled.
     */
    private static AlResult<Envelope> volley(Request request) throws Exception {
        final AlResult<?>[] holder = new AlResult<?>[1];
        request.execute(Envelope.class, new AlListener<Envelope>() {
            @Override
            public void onFinished(AlResult<Envelope> result) {
                holder[0] = result;
            }
        });
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return holder[0] != null;
            }
        });
        // The cast is unchecked because the slot is typed AlResult<?>, but only this listener ever
        // fills it.
        @SuppressWarnings("unchecked")
        AlResult<Envelope> result = (AlResult<Envelope>) holder[0];
        return result;
    }

    /**
     * A GET whose status parameter makes the route answer with that HTTP status.
     */
    private static Request status(int status) {
        return Request.get().api(API).params("status", String.valueOf(status));
    }

    @Test
    public void volleyEnvelopeAndErrors() throws Exception {
        start();
        String ok = StubServer.envelope(200, "done", StubServer.obj("uid", "42"));
        // The body parameter makes the route return this envelope, so code 200 and message "done"
        // succeed and parse hands over the inner object.
        AlResult<Envelope> result = volley(Request.post().api(API).body("body", ok));
        assertTrue(result.success());
        assertEquals(200, result.code());
        assertEquals("done", result.message());
        assertEquals("42", result.data().result.optString("uid"));

        // A well-formed envelope with code 1001 is a failure, and it keeps the server's own code
        // and message.
        result = volley(Request.post().api(API).body("body", StubServer.fail(1001, "busy")));
        assertFalse(result.success());
        assertEquals(1001, result.code());
        assertEquals("busy", result.message());

        // Rejected without a code of its own.
        assertEquals(188, volley(Request.post().api(API).body("body", "{}")).code());
        // A non-JSON body gives 185.
        assertEquals(185, volley(Request.post().api(API).body("body", "<html>")).code());
        // 401 and 403 both map to 181, 404 to 182 and 500 to 186. An unknown host gives 184.
        assertEquals(181, volley(status(401)).code());
        assertEquals(181, volley(status(403)).code());
        assertEquals(182, volley(status(404)).code());
        assertEquals(186, volley(status(500)).code());
        assertEquals(184, volley(Request.get().api("https://nohost.example/test/answer")).code());

        // Swaps in a 500 ms timeout with no retries, so the 3000 ms delay times out and gives 187.
        // The finally block restores the shared policy for other requests.
        DefaultRetryPolicy policy = NetworkContext.retryPolicy;
        NetworkContext.retryPolicy = new DefaultRetryPolicy(500, 0, 1f);
        try {
            result = volley(Request.get().api(API).params("sleep", "3000"));
        } finally {
            NetworkContext.retryPolicy = policy;
        }
        assertEquals(187, result.code());
        assertTrue(result.isNetworkError());

        // What no server answer makes: a broken body, an unknown failure.
        assertEquals(183, VolleyModelRequest.toAlResult(false, new NetworkError()).code());
        assertEquals(188, VolleyModelRequest.toAlResult(false, new VolleyError()).code());
    }

    @Test
    public void synchronousEnvelopeAndErrors() throws Exception {
        start();
        String ok = StubServer.envelope(200, "done", StubServer.obj("uid", "42"));
        // The synchronous path blocks and returns the result directly, with the same envelope
        // rules as Volley.
        AlResult<Envelope> result = Request.post().api(API).body("body", ok).execute(Envelope.class);
        assertEquals(200, result.code());
        assertEquals("42", result.data().result.optString("uid"));

        result = Request.post().api(API).body("body", StubServer.fail(1001, "busy")).execute(Envelope.class);
        assertFalse(result.success());
        assertEquals(1001, result.code());
        assertEquals("busy", result.message());
        // With a model, a 500 status is reported as a network error.
        assertTrue(status(500).execute(Envelope.class).isNetworkError());

        assertEquals(181, status(401).execute().code());
        assertEquals(182, status(404).execute().code());
        // Without a model, the synchronous path maps 500 to 182, not the 186 Volley gives.
        assertEquals(182, status(500).execute().code());
        assertEquals(184, Request.get().api("https://nohost.example/test/answer").execute().code());
        Response raw = Request.post().api(API).body("body", ok).execute();
        // A raw Response keeps its own code at 0 while the JSON body still carries the envelope's
        // code of 200.
        assertEquals(0, raw.code());
        assertEquals(200, raw.json().optInt("code"));
    }
}
