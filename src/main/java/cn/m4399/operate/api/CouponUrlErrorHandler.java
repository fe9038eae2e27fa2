/*
 * Handles a failed coupon-page load by replacing the WebView with an error view. The error view is
 * inflated from a ViewStub in the root layout the first time and stored on the provider, so later
 * errors reuse it; a ViewStub removes itself once inflated and could not be inflated a second
 * time.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;

class CouponUrlErrorHandler implements UrlErrorHandler {
    final View rootView;
    final AlWebView webView;
    final String url;
    final Activity activity;
    final CloudGameCouponViewProvider provider;

    CouponUrlErrorHandler(
            CloudGameCouponViewProvider provider, View rootView, AlWebView webView,
            String url, Activity activity) {
        this.provider = provider;
        this.rootView = rootView;
        this.webView = webView;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public void onUrlError(String errorCode, String description) {
        if (provider.errorView == null) {
            ViewStub stub = rootView.findViewById(Res.id("m4399_webview_stub_error_view"));
            provider.errorView = stub.inflate();
        }
        provider.errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Both listeners are set again on every error. Tapping the container reloads the stored
        // URL; tapping the header opens system settings.
        provider.errorView.findViewById(Res.id("m4399_webview_error_view_container"))
                .setOnClickListener(new RetryClickListener(this));
        provider.errorView.findViewById(Res.id("m4399_webview_error_view_header"))
                .setOnClickListener(new SettingsClickListener(this));
    }
}
