/*
 * Hosts a generic web page in the payment status flow and gives its script an "opeNativeApi"
 * bridge whose dismiss call closes the hosting activity. The bridge is registered before the base
 * class finishes its view setup, and on a load error the error view's close control also finishes
 * the activity.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

public class CommonHtmlFragment extends HtmlFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is added before super.onViewCreated, so it already exists when the base setup
        // runs.
        webView.addJsInterface(new CommonHtmlJsInterfaces(),
                CommonHtmlFragment.CommonHtmlJsInterfaces.exposedName);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_pay_status_common_fragment");
    }

    @Override
    public void onUrlError(String url, String message) {
        // The close listener is attached after the base handler runs, on the close control inside
        // errorView.
        super.onUrlError(url, message);
        errorView.findViewById(Res.id("m4399_ope_webview_error_view_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity();
                    }
                });
    }

    @Keep
    private class CommonHtmlJsInterfaces extends BasicJsProvider {
        private static final String exposedName = "opeNativeApi";

        @Override
        protected Activity getActivity() {
            return CommonHtmlFragment.this.getActivity();
        }

        @Override
        protected AlWebView getWebView() {
            return CommonHtmlFragment.this.webView;
        }

        @JavascriptInterface
        @Override
        public void dismiss() {
            // A null activity means the fragment is detached, and the call does nothing.
            final Activity activity = getActivity();
            if (null != activity) {
                // JavascriptInterface methods are called off the UI thread, so finishing is posted
                // to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }
    }
}
