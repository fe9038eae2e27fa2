// Stand-in for the China Mobile one-key sign-in SDK class com.cmic.gen.sdk.auth.GenAuthnHelper:
// the carrier service is not present here, so the phone-info (pre-login) and login requests fail
// with an error JSON ({"resultCode":80104,"desc":..}), answered later on the main thread. The auth
// page is never shown, so the page-in listener and theme are not used. Only a test may set
// outcome: the JSON then given to every request instead of the error.
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GenAuthnHelper {
    private static final int CODE_UNAVAILABLE = 80104;
    private static GenAuthnHelper instance;

    /**
     * For tests only: the answer to getPhoneInfo and loginAuth; null answers as the absent service.
     */
    public static JSONObject outcome;

    private GenAuthnHelper() {
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper();
        }
        return instance;
    }

    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener, int timeout) {
        answer(listener);
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener, int timeout) {
        answer(listener);
    }

    public void setPageInListener(GenLoginPageInListener listener) {
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
    }

    public void quitAuthActivity() {
    }

    private void answer(final GenTokenListener listener) {
        final JSONObject result = outcome != null ? outcome : unavailable();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(result.optInt("resultCode"), result);
            }
        });
    }

    private static JSONObject unavailable() {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", CODE_UNAVAILABLE);
            result.put("desc", "one-key sign-in service not available");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
