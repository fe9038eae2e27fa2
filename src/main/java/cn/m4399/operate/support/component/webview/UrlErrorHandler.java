/*
 * Callback taking two URL strings, failingUrl and packUrl, when a URL error occurs.
 */
package cn.m4399.operate.support.component.webview;

public interface UrlErrorHandler {
    void onUrlError(String failingUrl, String packUrl);
}
