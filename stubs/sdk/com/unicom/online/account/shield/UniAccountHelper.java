// Stand-in for the China Unicom one-key sign-in SDK class com.unicom.online.account.shield.UniAccountHelper:
// the carrier service is not present here, so the token request fails with an error JSON
// ({"resultCode":80104,"resultMsg":..}), answered later on the main thread. Only a test may set
// outcome: the JSON then given instead of the error.
package com.unicom.online.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UniAccountHelper {
    private static final String UNAVAILABLE =
            "{\"resultCode\":80104,\"resultMsg\":\"one-key sign-in service not available\"}";
    private static UniAccountHelper instance;

    /**
     * For tests only: the answer to cuGetToken; null answers as the absent service.
     */
    public static String outcome;

    private UniAccountHelper() {
    }

    public static synchronized UniAccountHelper getInstance() {
        if (instance == null) {
            instance = new UniAccountHelper();
        }
        return instance;
    }

    public void setUseCacheFlag(boolean useCache) {
    }

    public void init(Context context, String appKey, boolean debug) {
    }

    public void clearCache() {
    }

    /**
     * The timeout is ignored in this stub, which answers at once; the carrier SDK limits the token
     * request to that many milliseconds.
     */
    public void cuGetToken(int timeout, final ResultListener listener) {
        final String result = outcome != null ? outcome : UNAVAILABLE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }
}
