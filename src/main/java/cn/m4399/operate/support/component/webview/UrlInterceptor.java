package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

import cn.m4399.operate.support.Prediction;

/**
 * Decides whether a URL is handled by intercept instead of being loaded normally.
 */
public interface UrlInterceptor extends Prediction<String> {
    // Test url in web page
    boolean test(String url);

    /**
     * Handles the url instead of the normal loading.
     *
     * @param webView The WebView that received the url
     * @param url The url that webView client receives
     * @return intercepted or not
     */
    boolean intercept(WebView webView, String url);
}
