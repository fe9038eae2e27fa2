package cn.m4399.operate;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * WeChat pay using H5.
 */
class WechatH5Payment extends WechatPay {
    /**
     * Sent as the Referer header on the pay page request.
     */
    public static final String PAY_HOST = "https://pay.example";

    @Override
    protected void submit(final FragmentActivity activity, JSONObject payParams,
                             final AlListener<PayStatus> listener) {
        // Read here only for logging; loadUrl reads "url" again, and optString gives "" when the
        // key is missing.
        String targetUrl = payParams.optString("url");
        PayDispatch.LOGGER.v("*********: load wechat h5 url: {0}", targetUrl);

        // Use local webview as the container, not alertdialog.
        final AlWebView webView = new AlWebView(activity);

        // Timeout, if the interceptor does not intercept, or the url doesn't respond
        final Handler handler = new Handler(activity.getMainLooper());
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                AlResult result = new AlResult(3, false,
                        Res.string("m4399_ope_pay_impl_wechat_launch_timeout"));
                listener.onFinished(toResult(result));
                hideLoading();

                // Stop loading and release the webview
                webView.stopLoading();
                webView.destruct();

                // Clean up
                handler.removeCallbacks(this);
            }
        };
        // postDelayed takes milliseconds, so 80 * 1000 gives the page 80 seconds to redirect.
        handler.postDelayed(timeoutTask, 80 * 1000);

        // Request with the pay host as referer
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", PAY_HOST);
        webView.loadUrl(payParams.optString("url"), headers, false,
                new UrlErrorHandler() {
                    @Override
                    public void onUrlError(String url, String error) {
                        // Cancelling the timeout first stops the listener from being called a
                        // second time.
                        handler.removeCallbacks(timeoutTask);

                        new ErrorReporter().setAction("pay.third.wechat.request_scheme")
                                .setUrl(url)
                                .setErrorResponse(error)
                                .setStatusCode(3)
                                .report();

                        AlResult result = new AlResult(3, false,
                                Res.string("m4399_ope_pay_impl_wechat_error_miss_protocol"));
                        listener.onFinished(toResult(result));
                        hideLoading();
                        webView.destruct();
                    }
                },
                new UrlInterceptor() { // Intercept redirection
                    @Override
                    public boolean test(String url) {
                        return url.contains("weixin://");
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        // The timeout is cancelled, and the true return keeps the web view from
                        // loading the scheme URL itself.
                        handler.removeCallbacks(timeoutTask);

                        launchWechat(activity, url, listener);
                        hideLoading();
                        webView.destruct();

                        return true;
                    }
                });
    }
}
