/*
 * Web client that chooses the navigation behavior after each page finishes. When the web view
 * allows going back from the url, back steps through history and close shuts the dialog.
 * Otherwise, back closes the dialog. Base handling runs last.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;

class HtmlDialogWebClient extends AlWebClient {
    final HtmlDialog dialog;

    HtmlDialogWebClient(HtmlDialog dialog, Context context, AlWebView webView) {
        super(context, webView);
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog.webView.allowGoBack(url)) {
            dialog.navigation
                    .backAction(new HtmlDialogBackListener(this))
                    .closeAction(new HtmlDialogCloseListener(this));
        } else {
            dialog.bindBackAction();
        }
        super.onPageFinished(view, url);
    }
}
