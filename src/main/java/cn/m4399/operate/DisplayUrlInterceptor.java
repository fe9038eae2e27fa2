package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Turns an "ac=display" page URL into a local order status query instead of loading the page.
 */
class DisplayUrlInterceptor implements UrlInterceptor {
    final CardPayDialog dialog;

    DisplayUrlInterceptor(CardPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean test(String url) {
        return url.contains("ac=display");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        // 处理 ac=display 的 h5 接口，直接在本地进行 order 查询
        StatusLogic orders = dialog.plugin.orderStatus();
        // The inquiry URL must be set before queryStatus starts, so the query uses this URL.
        orders.setInquiryUrl(url);
        dialog.plugin.queryStatus(new CardPayResultListener(this));

        return true;
    }
}
