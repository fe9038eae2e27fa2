/*
 * Web client for ChangePasswordDialog that, after each page finishes, runs the page's TimeoutCheck
 * script on the body HTML through the dialog's web view. Load errors go back to the dialog and are
 * reported, and urls containing result=success go to PasswordWarningInterceptor.
 */
package cn.m4399.operate.extension.person;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class PasswordPageClient extends AlWebClient {
    final ChangePasswordDialog dialog;

    PasswordPageClient(ChangePasswordDialog dialog, Context context, AlWebView webView) {
        super(context, webView);
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        dialog.webView.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                new UrlErrorHandler() {
                    @Override
                    public void onUrlError(String extra, String resp) {
                        // The dialog handles the error first, then ErrorReporter sends the failing
                        // url, the web view's user agent and the response body.
                        PasswordPageClient.this.dialog.onPageUrlError(extra, resp);
                        new ErrorReporter().setUrl(extra).setUserAgent(PasswordPageClient.this.dialog.webView.getUserAgent())
                                .setErrorResponse(resp).report();
                    }
                }, new UrlInterceptor[]{new PasswordWarningInterceptor(this)});
    }
}
