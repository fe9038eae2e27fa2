/*
 * Hosts a full-screen web page and exposes to its script an object named operateSDK. Its getUser
 * returns the current SDK user's uid and accessToken, plus the configured clientId, as a JSON
 * string.
 */
package cn.m4399.operate.aga.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before the base onViewCreated, so the bridge is in place ahead of the base
        // class's own view setup.
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {

        @JavascriptInterface
        public String getUser() {
            String userinfo;
            UserModel user = SdkProvider.getInstance().getUser();
            try {
                userinfo =
                        new JSONStringer()
                                .object()
                                .key("uid")
                                .value(user.uid)
                                .key("accessToken")
                                .value(user.accessToken)
                                .key("clientId")
                                .value(SdkProvider.getInstance().getConfig().basic.clientId)
                                .endObject()
                                .toString();
            } catch (JSONException e) {
                // On a JSON error the page receives an empty string instead of an object.
                userinfo = "";
                e.printStackTrace();
            }
            return userinfo;
        }
    }
}
