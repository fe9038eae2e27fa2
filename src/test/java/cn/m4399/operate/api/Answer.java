/*
 * Collects one OpeDataListener callback so a test can call an API, await() the reply, then read
 * code, message and data directly. onFinished writes the public fields before setting done, so
 * once a test sees done it reads the values from that call.
 */
package cn.m4399.operate.api;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import stubs.server.StubServer;

/** What a game's OpeDataListener heard; await() idles the main looper until it came. */
public final class Answer<T> implements OpeDataListener<T> {
    /**
     * This field is volatile so the await condition sees the write even when onFinished runs on
     * another thread.
     */
    public volatile boolean done;
    public int code;
    public String message;
    public T data;

    /**
     * The game's RSA public key for the game services, as it passes it to their init; the server
     * stand-in gets the private half.
     */
    public static String serviceKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a new 1024-bit pair and replaces the private key held in
        // StubServer.settings, so init must get the result of the latest call. The public half
        // goes out as Base64 of its getEncoded bytes.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        StubServer.settings.put("service.private_key", pair.getPrivate());
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    @Override
    public void onFinished(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
        done = true;
    }

    public Answer<T> await() throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done;
            }
        });
        return this;
    }
}
