/*
 * Full-screen web page that reports real-name and guardian results through JavaScript bridges.
 * Page messages set shouldFinishOnDestroy. When the fragment is destroyed with that flag set, it
 * refreshes the user and reports success to the login listener. The refresh result then flows
 * through UserLoginListener into the account check and PostBindListener.
 */
package cn.m4399.operate.aga.auth;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Set only from the JavaScript callbacks and read once in onDestroy.
     */
    private boolean shouldFinishOnDestroy;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both bridges are registered before super.onViewCreated runs, under the names "android"
        // and "AppBridge".
        webView.addJsInterface(new ForeignJsInterface(), "android");
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    private void completeRealNameAuth() {
        // The refresh result goes to UserLoginListener, which holds this fragment so that
        // PostBindListener can later reach its activity.
        SdkProvider.getInstance().refreshUser(new UserLoginListener(this));
        if (SdkProvider.getInstance().getLoginListener() != null) {
            SdkProvider.getInstance().getLoginListener().onFinished(AlResult.OK);
        }
    }

    @Override
    public void onDestroy() {
        // Results are acted on only at teardown. A success message alone does not close the page.
        if (shouldFinishOnDestroy) {
            completeRealNameAuth();
        }
        super.onDestroy();
    }

    /**
     * Receive realname result.
     */
    @JavascriptInterface
    @Keep
    public void send(String jsonMessage) {
        try {
            JSONObject message = new JSONObject(jsonMessage);
            // A message without "name" yields "", which matches none of the accepted names.
            String name = message.optString("name", "");
            if ("sec:abroad/realname/success".equals(name) ||
                    "sec:guardian/updated".equals(name) ||
                    "sec:realname/updated".equals(name)) {
                shouldFinishOnDestroy = true;
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and ignored, so the flag stays unchanged.
            e.printStackTrace();
        }
    }

    @Keep
    private class ForeignJsInterface {
        @JavascriptInterface
        public void finishActivity(String jsonMessage) {
            // The flag is set before finishing, so the onDestroy that follows runs the completion
            // path. The JSON argument is not read.
            shouldFinishOnDestroy = true;
            ForeignFragment.this.finishActivity();
        }

        @JavascriptInterface
        public String device() {
            // Hands the SDK's uid payload to the page.
            return SdkProvider.getInstance().getUidPayload();
        }
    }
}
