// Stand-in for the China Telecom one-key sign-in SDK class cn.com.chinatelecom.account.sdk.CtAuth:
// the carrier service is not present here, so pre-login and the auth page fail with an error JSON
// ({"result":80104,"msg":..}), answered later on the main thread; the auth page is never shown.
// Only a test may set outcome: the JSON then given to every request instead of the error.
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.chinatelecom.account.api.CtSetting;

public class CtAuth {
    private static final String UNAVAILABLE =
            "{\"result\":80104,\"msg\":\"one-key sign-in service not available\"}";
    private static CtAuth instance;

    /**
     * For tests only: the answer to requestPreLogin and openAuthActivity; null answers as the
     * absent service.
     */
    public static String outcome;

    private CtAuth() {
    }

    public static synchronized CtAuth getInstance() {
        if (instance == null) {
            instance = new CtAuth();
        }
        return instance;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        answer(listener);
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        answer(listener);
    }

    public void finishAuthActivity() {
    }

    private void answer(final ResultListener listener) {
        final String result = outcome != null ? outcome : UNAVAILABLE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }
}
