/*
 * Web client installed by setLoadListener. It reports AlResult.OK to the listener when a page
 * starts loading, after the base handling runs. After each page finishes, it rebinds navigation
 * the same way as the default client: back follows history when the web view allows it, and
 * otherwise closes the fragment.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebClient;
import cn.m4399.operate.support.component.webview.AlWebView;

class HtmlFragmentLoadWebClient extends AlWebClient {
    final HtmlFragment fragment;
    final AlListener listener;

    HtmlFragmentLoadWebClient(
            HtmlFragment fragment, Context context, AlWebView webView, AlListener listener) {
        super(context, webView);
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Fires on each page start, not only the first, so the listener can be called several
        // times.
        listener.onFinished(AlResult.OK);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fragment.webView.allowGoBack(url)) {
            fragment.navigation
                    .backAction(new HtmlFragmentLoadBackListener(this))
                    .closeAction(new HtmlFragmentLoadCloseListener(this));
        } else {
            fragment.bindBackAction();
        }
        super.onPageFinished(view, url);
    }
}
