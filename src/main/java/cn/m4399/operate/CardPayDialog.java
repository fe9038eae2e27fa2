/*
 * Hosts the card payment web page and ends the order when the page navigates to an error URL, a
 * pay_info_display URL or an ac=display URL, each caught by an interceptor from
 * createInterceptors. Every ending goes through finish, which converts the result with the owning
 * plugin, reports it to the listener and then tears the dialog down.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class CardPayDialog extends HtmlDialog {
    final CardPayPlugin plugin;
    final AlListener listener;

    CardPayDialog(CardPayPlugin plugin,
                  Activity activity, String url, int mode,
                  AbsDialog.Builder builder,
                  AlListener listener) {
        super(activity, url, mode, builder);
        this.plugin = plugin;
        this.listener = listener;
    }

    /**
     * The listener is called first; only then is the web view destroyed and the dialog dismissed.
     */
    final void finish(AlResult<Void> order) {
        listener.onFinished(plugin.toResult(order));
        // 主动回收系统控件
        webView.destruct();
        dismiss();
    }

    @Override
    protected UrlInterceptor[] createInterceptors() {
        final UrlInterceptor error = new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                return url.contains("error");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                // The failure text comes from the URL's msg query parameter, so a URL ending in
                // error?msg=timeout reports "timeout". An empty or missing msg falls back to the
                // generic card failure string.
                String errorMsg = Uri.parse(url).getQueryParameter("msg");
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = Res.getString(Res.string("m4399_ope_pay_impl_card_failed_details_card"));
                }
                finish(new AlResult<Void>(3, false, errorMsg));
                return true;
            }
        };
        final UrlInterceptor extraError = new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                return url.contains("pay_info_display");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                finish(new AlResult<Void>(3, false, Res.string("m4399_ope_pay_impl_card_failed_details_card")));
                return true;
            }
        };
        // Catches ac=display URLs and queries the order status locally; that result comes back
        // here through finish via CardPayResultListener.
        final UrlInterceptor display = new DisplayUrlInterceptor(this);
        return new UrlInterceptor[]{error, extraError, display};
    }
}
