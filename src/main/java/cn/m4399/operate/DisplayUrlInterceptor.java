package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Turns an "ac=display" page URL into a local order status query instead of loading the page.
 * Serves the card pay dialog or the web pay dialog, whichever it was made with.
 */
class DisplayUrlInterceptor implements UrlInterceptor {
    final CardPayDialog dialog;
    /**
     * Shares the dialog so that a success url can reach the pay page and close the dialog.
     */
    final PayWebPage.PayWebDialog webDialog;

    DisplayUrlInterceptor(CardPayDialog dialog) {
        this.dialog = dialog;
        this.webDialog = null;
    }

    DisplayUrlInterceptor(PayWebPage.PayWebDialog dialog) {
        this.dialog = null;
        this.webDialog = dialog;
    }

    @Override
    public boolean test(String url) {
        return url.contains("ac=display");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        // If pay suc: go to order detail page, you'll receive a suc_url include a keyword:'ac=display';
        if (webDialog != null) {
            // A success url does not end the flow by itself. The real status is queried, and
            // DisplayFinishListener reports it.
            webDialog.payPage.queryStatus(new DisplayFinishListener(this));
            return true;
        }
        // 处理 ac=display 的 h5 接口，直接在本地进行 order 查询
        PayStatus orders = dialog.plugin.orderStatus();
        // The inquiry URL must be set before queryStatus starts, so the query uses this URL.
        orders.setInquiryUrl(url);
        dialog.plugin.queryStatus(new CardPayResultListener(this));

        return true;
    }
}
