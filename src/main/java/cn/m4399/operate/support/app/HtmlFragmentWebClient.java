/*
 * Default web client for HtmlFragment. After each page finishes, back and close follow web history
 * when the web view allows going back from the url; otherwise back closes the fragment. Base
 * handling runs last.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;

class HtmlFragmentWebClient extends AlWebClient {
    final HtmlFragment fragment;

    HtmlFragmentWebClient(HtmlFragment fragment, Context context, AlWebView webView) {
        super(context, webView);
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fragment.webView.allowGoBack(url)) {
            fragment.navigation
                    .backAction(new HtmlFragmentBackListener(this))
                    .closeAction(new HtmlFragmentCloseListener(this));
        } else {
            fragment.bindBackAction();
        }
        super.onPageFinished(view, url);
    }
}
