/*
 * Shows a full-screen web page with a JavaScript bridge named operateSDK, through which the page
 * can ask for the signed-in user's uid, access token and the app's client id as one JSON string.
 * The bridge returns an empty string when the page is off the entry host or the JSON cannot be
 * built.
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
import cn.m4399.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Added before the base class's own view setup runs, so the bridge name exists before
        // anything that setup does with the web view.
        webView.addJsInterface(new BBSJsInterface(webView), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Kept from shrinking and renaming, so the page can still call getUser by that name.
     */
    @Keep
    private static class BBSJsInterface {
        private final AlWebView webView;

        BBSJsInterface(AlWebView webView) {
            this.webView = webView;
        }

        /**
         * WebView calls this on a background thread; the result looks like
         * {"uid":…,"accessToken":…,"clientId":…}.
         */
        @JavascriptInterface
        public String getUser() {
            // Only a page on the forum's host (the one this view was opened with) gets the user.
            if (!webView.isOnEntryHost()) {
                return "";
            }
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
                // Same empty string as the host check, so the page cannot tell a refusal from a
                // failure.
                userinfo = "";
                e.printStackTrace();
            }
            return userinfo;
        }
    }
}
