package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

// If pay suc: go to order detail page, you'll receive a suc_url include a keyword:'ac=display';
class DisplayUrlInterceptor implements UrlInterceptor {
    /**
     * Shares the dialog so that a success url can reach the pay page and close the dialog.
     */
    final PayWebPage.PayWebDialog dialog;

    DisplayUrlInterceptor(PayWebPage.PayWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean test(String url) {
        return url.contains("ac=display");
    }

    @Override
    public boolean intercept(WebView webView, String url) {
        // A success url does not end the flow by itself. The real status is queried, and
        // DisplayFinishListener reports it.
        dialog.payPage.queryStatus(new DisplayFinishListener(this));
        return true;
    }
}
