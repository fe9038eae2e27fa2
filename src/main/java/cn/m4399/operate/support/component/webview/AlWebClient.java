/*
 * Drives one embedded WebView's navigation and error handling for the AlWebView that owns it. Each
 * navigation URL passes through a fixed chain (sms, tel, mailto, .apk download, then the owner's
 * interceptors) before the WebView may load it. Page starts record currentUrl and arm a 30-second
 * timeout that page finishes disarm. Load, HTTP and SSL errors are filtered, reported to
 * NetworkContext's recovery, and passed to the owner's errorHandler. The client shares state with
 * AlWebView through its package fields and is released by AlWebView.destruct.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashSet;
import java.util.Set;

public class AlWebClient extends WebViewClient {

    /**
     * The owning wrapper; its errorHandler, downloader and entryUrl are read on every callback, so
     * callbacks must not reach this client after release() nulls it.
     */
    private AlWebView webView;

    private Context context;
    /**
     * Set to null once an interceptor fires or on release, which turns off all later timeouts for
     * this client.
     */
    private TimeoutTask timeoutTask;
    private UrlInterceptor[] interceptors;

    // The page now shown, as onPageStarted gave it; read by AlWebView.isOnEntryHost off the UI
    // thread.
    volatile String currentUrl;

    // whether to ignore common network errors
    boolean ignoreErrors = true;

    /**
     * True after an interceptor's intercept() returned true; from then on handleInterceptors does
     * nothing until setInterceptors resets it for a new load.
     */
    private boolean interceptorHandled;

    private static final long TIMEOUT_MILLIS = 30 * 1000;

    protected AlWebClient(Context context, AlWebView webView) {
        this.webView = webView;
        this.context = context;
        this.timeoutTask = new TimeoutTask();
    }

    /**
     * Runs on the main looper 30000 ms after a page start and fails the load only if that same URL
     * is still current and has not finished.
     */
    private class TimeoutTask implements Runnable {
        private String pendingUrl;

        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Setting pendingUrl to empty makes any run() already dequeued do nothing, and removing
         * all callbacks on this private handler drops the queued timeout.
         */
        void cancelTimeout() {
            pendingUrl = "";
            handler.removeCallbacksAndMessages(null);
        }

        void startTimeout(String url) {
            // Only one timeout is pending at a time: a new page start replaces the earlier one.
            handler.removeCallbacks(timeoutTask);

            // start new timeout delay.
            timeoutTask.pendingUrl = url;
            handler.postDelayed(timeoutTask, TIMEOUT_MILLIS);
        }

        @Override
        public void run() {
            // Example: A starts, then B starts before 30 s; A's post was removed and B's run()
            // fires only if currentUrl is still B and onPageFinished has not emptied pendingUrl.
            if (!TextUtils.isEmpty(pendingUrl)
                    && pendingUrl.equals(currentUrl)
                    && webView.errorHandler != null) {
                webView.stopLoading();

                // show error page.
                webView.errorHandler.onUrlError(
                        pendingUrl, Res.getString(Res.string("m4399_network_error_timeout")));
            }
        }
    }

    /**
     * Whether to handle as sms
     *
     * @param url url
     * @return true handled
     */
    private boolean handleSms(String url) {
        // Takes the text after the first colon as the recipient, so "sms:123" and "smsto:123" both
        // become "smsto:123"; a URL with no colon is left to the other handlers.
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            String smsAddress = url.split(":")[1];
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + smsAddress));
            // Returns whether an activity was started, so an unhandled sms URL falls through to
            // the later handlers.
            return ActivityExt.start(intent);
        }
        return false;
    }

    /**
     * Whether to handle as tel
     *
     * @param url url
     * @return true handled
     */
    private boolean handleTel(String url) {
        // The whole URL is handed to the dialer unchanged; the result again depends on whether an
        // activity could be started.
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            return ActivityExt.start(intent);
        }
        return false;
    }

    /**
     * Whether to handle as mail
     *
     * @param url url
     * @return true handled
     */
    private boolean handleMailto(String url) {
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            // Unlike sms and tel, a mailto URL is always consumed: if no mail app starts, a toast
            // is shown instead of letting the WebView try to load it.
            if (!ActivityExt.start(intent)) {
                ActivityExt.toast(Res.string("m4399_webview_unsupported_scheme"));
            }
            return true;
        }
        return false;
    }


    /**
     * Whether to handle as apk
     *
     * @param url url
     * @return true handled
     */
    private boolean handleApkDownload(WebView view, String url) {
        // Matches on the URL ending only, so a query string after ".apk" does not count as a
        // download.
        if (url.endsWith(".apk")) {
            view.stopLoading();
            // Uses the downloader set through AlWebView.setDownloader if any, otherwise a fresh
            // default one.
            if (webView.downloader != null) {
                webView.downloader.startDownload(url);
            } else {
                new WebkitDownloader().startDownload(url);
            }
            return true;
        }
        return false;
    }

    private boolean handleInterceptors(WebView view, String url) {
        // Called from navigation, page start and load errors, so interceptors see URLs from all
        // three paths.
        if (interceptors == null || interceptors.length <= 0 || interceptorHandled) {
            return false;
        }

        // The first non-null interceptor whose test() accepts the URL wins; later ones are not
        // asked.
        for (UrlInterceptor interceptor : interceptors) {
            if (interceptor == null || !interceptor.test(url)) {
                continue;
            }

            // once intercepted, then stop loading any new request.
            view.stopLoading();
            if (timeoutTask != null) {
                timeoutTask.cancelTimeout();
                timeoutTask = null;
            }

            // Returns true even when intercept() reports false; only a true result blocks further
            // interception.
            interceptorHandled = interceptor.intercept(view, url);
            return true;
        }
        return false;
    }

    private boolean shouldIgnoreError(String from,
                                      int errCode,
                                      String failingUrl,
                                      String description) {
        // Blocked hosts match exactly, so a subdomain of a listed host is still reported.
        Uri uri = Uri.parse(failingUrl);
        String host = uri.getHost();
        boolean blocked = sBlockedDomain.contains(host);
        AlContext.supportLog.e(
                "{0}: {1}, {2}, {3}", from, failingUrl, description, errCode);
        // These four Chromium error strings are skipped only while ignoreErrors is set;
        // ignoreErrors starts true and only the four-argument AlWebView.loadUrl overload changes
        // it.
        if (ignoreErrors && (description.equals("net::ERR_FAILED")
                || description.equals("net::ERR_NAME_NOT_RESOLVED")
                || description.equals("net::ERR_CONNECTION_ABORTED")
                || description.equals("net::ERR_UNKNOWN_URL_SCHEME"))) {
            AlContext.supportLog.e("ignore received error: {0}", failingUrl);
            return true;
        }
        // blocked domains are not reported.
        if (blocked) {
            AlContext.supportLog.e("ignore received error: {0}", failingUrl);
            return true;
        }
        // favicon.ico errors are not reported.
        if (failingUrl.endsWith("favicon.ico")) {
            AlContext.supportLog.e("ignore favicon.ico error: {0}", failingUrl);
            return true;
        }

        return false;
    }


    /**
     * When the ignoreSslError option is set the base class handles the error; otherwise the user
     * chooses, and proceed or cancel is sent only from the dialog buttons.
     */
    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(final WebView view,
                                   final SslErrorHandler handler,
                                   SslError error) {

        if (AlContext.options().ignoreSslError) {
            super.onReceivedSslError(view, handler, error);
        } else {
            // The dialog needs the context given at construction, which release() clears.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(Res.string("m4399_webview_ssl_error_title"))
                    .setMessage(Res.string("m4399_webview_ssl_error_message"))
                    .setPositiveButton(Res.string("m4399_action_goon"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(Res.string("m4399_action_cancel"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                    dialog.dismiss();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Handles errors only below Android M; from M on the request-based overload below does the
     * same work, so each error is handled once.
     */
    @Override
    public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
        // Handle the error
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An interceptor match consumes the error before any filtering or reporting.
            if (handleInterceptors(view, failingUrl)) {
                return;
            }
            if (shouldIgnoreError("---=== onReceivedError", errCode, failingUrl, description)) {
                return;
            }
            NetworkContext.recovery().reportWebView(failingUrl, errCode);
            if (webView.errorHandler != null) {
                // The blank page replaces the browser's own error page before the handler shows
                // its message.
                view.loadUrl(AlWebView.URL_BLANK);
                webView.errorHandler.onUrlError(failingUrl, networkErrorMessage(description));
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Same order as the older overload: interceptors, ignore filter, recovery report, blank
        // page, then the handler.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String failingUrl = request.getUrl().toString();
            String description = error.getDescription().toString();
            int errCode = error.getErrorCode();
            if (handleInterceptors(view, failingUrl)) {
                return;
            }
            if (shouldIgnoreError("====== onReceivedError", errCode, failingUrl, description)) {
                return;
            }
            NetworkContext.recovery().reportWebView(failingUrl, errCode);
            if (webView.errorHandler != null) {
                view.loadUrl(AlWebView.URL_BLANK);
                webView.errorHandler.onUrlError(failingUrl, networkErrorMessage(description));
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // HTTP errors skip the interceptors and do not blank the page; the failed response stays
        // on screen while the handler is told.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String failingUrl = request.getUrl().toString();
            int statusCode = errorResponse.getStatusCode();
            // The HTTP status code is passed where a network error code would go, and the reason
            // phrase is used as the description.
            if (shouldIgnoreError("===--- onReceivedHttpError",
                    statusCode, failingUrl, errorResponse.getReasonPhrase())) {
                return;
            }
            NetworkContext.recovery().reportHttp(failingUrl, statusCode);
            // Report to callback
            if (webView.errorHandler != null) {
                webView.errorHandler.onUrlError(
                        failingUrl, networkErrorMessage(errorResponse.getReasonPhrase()));
            }
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * No connectivity wins over the description; otherwise, for example, "net::ERR_TIMED_OUT"
     * upper-cased contains TIMED_OUT and yields the timeout message.
     */
    private String networkErrorMessage(String description) {
        if (!AlChecker.isNetworkValid()) {
            return Res.getString(Res.string("m4399_network_error_no_connection"));
        }

        String what = description.toUpperCase();
        if (what.contains("INTERNET_DISCONNECTED")) {
            return Res.getString(Res.string("m4399_network_error_no_connection"));
        }

        if (what.contains("TIMED_OUT")) {
            return Res.getString(Res.string("m4399_network_error_timeout"));
        }

        return Res.getString(Res.string("m4399_network_error_normal"));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlContext.supportLog.e("******  shouldOverrideUrlLoading: {0}", url);

        // Short-circuit order matters: scheme handlers first, then .apk downloads, then
        // interceptors; the first true result stops the chain.
        return handleSms(url)
                || handleTel(url)
                || handleMailto(url)
                || handleApkDownload(view, url)

                || handleInterceptors(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Below Lollipop the chain is skipped in this overload.
        if (Device.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            AlContext.supportLog.e("++++++  shouldOverrideUrlLoading: {0}", url);

            return handleSms(url)
                    || handleTel(url)
                    || handleMailto(url)
                    || handleApkDownload(view, url)

                    || handleInterceptors(view, url)
                    || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlContext.supportLog.e(">>>>>>  onPageStarted : {0}", url);

        // Recorded before interceptors run, so isOnEntryHost sees the URL even for an intercepted
        // page.
        currentUrl = url;
        if (handleInterceptors(view, url)) {
            return;
        }
        if (timeoutTask != null) {
            timeoutTask.startTimeout(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlContext.supportLog.e("++++++  onPageFinished: {0}", url);

        // Pages start with image loading off below KitKat, see AlWebView.applySettings; this turns
        // it on once the first page is done.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        // load finished
        if (this.timeoutTask != null) {
            // Emptying pendingUrl is enough to make the queued timeout a no-op without removing
            // it.
            this.timeoutTask.pendingUrl = "";
        }

        view.requestFocus();

        // Clearing history on the entry page means back navigation cannot return to pages loaded
        // before it.
        if (url.equals(webView.entryUrl)) {
            view.clearHistory();
        }
    }

    /**
     * releases
     */
    void release() {
        // Nulling webView means any callback reaching this client afterwards would fail, so
        // AlWebView.destruct installs plain clients before calling this.
        interceptors = null;
        if (timeoutTask != null) {
            timeoutTask.cancelTimeout();
            timeoutTask = null;
        }
        webView = null;
        context = null;
    }

    /**
     * Interceptors use to intercept url
     *
     * @param interceptors UrlInterceptor
     */
    void setInterceptors(UrlInterceptor... interceptors) {
        this.interceptors = interceptors;
        // A new load may be intercepted again even if the previous one was.
        this.interceptorHandled = false;
    }

    /**
     * Domains whose load errors are ignored.
     */
    private static final Set<String> sBlockedDomain = new HashSet<>();

    static {
        // Filled once when the class loads; errors from these exact hosts are logged but never
        // reported.
        sBlockedDomain.add("www.95516.com");
        sBlockedDomain.add("mcashiermd.95516.com");
        sBlockedDomain.add("analytics.95516.com");
        sBlockedDomain.add("cn.unionpay.com");
        sBlockedDomain.add("tj.static-images.example");
        sBlockedDomain.add("mcashierbj.95516.com");
        sBlockedDomain.add("mcashier.95516.com");
    }
}
