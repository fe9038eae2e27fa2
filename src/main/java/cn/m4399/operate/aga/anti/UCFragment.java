/*
 * Hosts a full-screen web page and exposes to its script an object named clientNegotiation. Its
 * getClient returns a JSON string describing the platform, device model, OS release, SDK name and
 * version, client id and foreign-user support. Building the JSON is the only work done, and any
 * error yields "{}".
 */
package cn.m4399.operate.aga.anti;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Added before the base onViewCreated, so the bridge is registered ahead of the base
        // class's own setup.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {

        @JavascriptInterface
        public String getClient() {
            JSONStringer stringer = new JSONStringer();
            try {
                return stringer.object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(SdkProvider.getVersionName())
                        .key("appId").value(SdkProvider.getInstance().getConfig().basic.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only when building the JSON throws.
            return "{}";
        }
    }
}
