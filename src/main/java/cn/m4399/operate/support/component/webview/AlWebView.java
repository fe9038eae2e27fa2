/*
 * Wraps a WebView inflated from a layout resource, together with progress views, and configures it
 * for pages with scripts enabled and no cache. Setup installs an AlWebClient for navigation and
 * errors and a BaseWebChromeClient for titles and progress. The loadUrl overloads map the URL
 * through NetworkContext's recovery lookup into entryUrl and store the error handler and
 * interceptors the clients read. Helpers call page JavaScript, manage cookies and history, and
 * check whether the current page is on the entry host. Detaching the view tears the clients down
 * through destruct.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.NetworkContext;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {
    public static final String URL_BLANK = "about:blank";

    /**
     * Key name only; nothing here reads it.
     */
    public static final String kEY_PROGRESS_STYLE = "HtmlFragment.kEY_PROGRESS_STYLE";

    private WebView webView;
    // progress style
    private int progressStyle = PROGRESS_BAR;
    private AlWebClient webClient;

    public static final int PROGRESS_BAR = 0;
    public static final int PROGRESS_CIRCLE = 1;

    /**
     * Volatile because isOnEntryHost reads it off the UI thread; clients compare against it to
     * clear history and to label title errors.
     */
    volatile String entryUrl;
    /**
     * Read by both clients; null means errors are only logged and reported, never shown.
     */
    UrlErrorHandler errorHandler;
    WebkitDownloader downloader;

    public AlWebView(Context context) {
        super(context);
        init(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(Res.layout("m4399_ope_support_webview_layout"), this);
        setupWebView();
    }

    public static class BaseWebChromeClient extends WebChromeClient {

        private final AlWebView mAlWebView;
        private String[] mErrorTitle;

        public BaseWebChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        /**
         * Loads the resource array on first use and caches it for the client's lifetime.
         */
        private String[] getErrorTitles() {
            return mErrorTitle != null ? mErrorTitle :
                    (mErrorTitle = Res.resource().getStringArray(Res.array("m4399_webview_error_titles")));
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            AlContext.supportLog.v("onReceivedTitle: {0}, {1}", title, mAlWebView.entryUrl);

            UrlErrorHandler errorHandler = mAlWebView.errorHandler;
            if (errorHandler != null && title != null) {
                // For each array entry the title contains, the page is blanked and the handler is
                // told with the entry URL, not the page URL.
                for (String item : getErrorTitles()) {
                    if (title.contains(item)) {
                        view.loadUrl(URL_BLANK);
                        errorHandler.onUrlError(mAlWebView.entryUrl, title);
                    }
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress bar, enabled by default.
            SmoothProgressBar progressBar = (SmoothProgressBar) mAlWebView.findViewById(Res.id("m4399_smooth_progress_bar"));
            // In circle mode the bar is hidden and the circle is started on the first update below
            // 100 while it is still gone.
            if (mAlWebView.progressStyle == PROGRESS_CIRCLE) {
                progressBar.setVisibility(GONE);
                ImageView circleProgress = (ImageView) mAlWebView.findViewById(Res.id("m4399_id_iv_cpb"));
                if (circleProgress != null) {
                    if (newProgress < 100 && circleProgress.getVisibility() == GONE) {
                        circleProgress.setVisibility(VISIBLE);
                        CircleProgressController.apply(circleProgress,
                                Res.getColor(Res.color("m4399_color_progress")), 0);
                    } else if (newProgress == 100) {
                        // At 100 the circle is stopped and removed from its parent, so later
                        // lookups find nothing and later loads show no circle.
                        CircleProgressController.stop(circleProgress);
                        ((ViewGroup) circleProgress.getParent()).removeView(circleProgress);
                    }
                }
            } else {
                // In bar mode every update goes to the bar.
                progressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private void setupWebView() {
        webView = (WebView) findViewById(Res.id("m4399_native_webview"));
        webView.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View view, int key, KeyEvent event) {
                // Back goes through page history only when there is history and the network is up;
                // otherwise false lets the key reach the host.
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack() && AlChecker.isNetworkValid()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webClient = new AlWebClient(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new BaseWebChromeClient(this));

        // Runs after both clients are installed.
        applySettings();
    }

    /* applies the client settings */
    @SuppressLint("SetJavaScriptEnabled")
    private void applySettings() {

        // Zoom is turned off while built-in controls are on; caching, password and form saving are
        // off; file access and DOM storage are on.
        WebSettings webSettings = webView.getSettings();

        // scripts
        webSettings.setJavaScriptEnabled(true);
        // support scale
        webSettings.setSupportZoom(false);
        // set visible zoom widget;
        webSettings.setBuiltInZoomControls(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // never allow mixed content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // images load automatically only from KitKat on; otherwise enabled in onPageFinished
        webSettings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        // The configured user agent is appended to the WebView's default, not swapped in.
        appendUserAgent(AlContext.options().userAgent());
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void loadUrl(String url) {
        // The view loads the looked-up URL, and that mapped value becomes entryUrl; the error
        // handler and interceptors from an earlier call stay in place.
        entryUrl = NetworkContext.recovery().lookup(url);
        webView.loadUrl(entryUrl);
    }

    public void loadUrl(String url, UrlErrorHandler errorHandler, UrlInterceptor ...interceptors) {
        this.errorHandler = errorHandler;
        webClient.setInterceptors(interceptors);
        entryUrl = NetworkContext.recovery().lookup(url);
        // An empty header map is sent, so this is the two-argument load with no extra headers.
        webView.loadUrl(entryUrl, new HashMap<String, String>());
    }

    public void loadUrl(String url, Map<String, String> headers,
                        UrlErrorHandler errorHandler, UrlInterceptor ...interceptors) {
        entryUrl = NetworkContext.recovery().lookup(url);
        this.errorHandler = errorHandler;
        webClient.setInterceptors(interceptors);
        webView.loadUrl(entryUrl, headers);
    }

    /**
     * The only overload that changes the client's ignoreErrors; the others keep the current value,
     * which starts true.
     */
    public void loadUrl(String url, Map<String, String> headers, boolean ignoreErrors,
                        UrlErrorHandler errorHandler, UrlInterceptor ...interceptors) {
        entryUrl = NetworkContext.recovery().lookup(url);
        this.errorHandler = errorHandler;
        webClient.setInterceptors(interceptors);
        webClient.ignoreErrors = ignoreErrors;
        webView.loadUrl(entryUrl, headers);
    }

    public void reloadUrl(String url) {
        // The URL is neither looked up nor stored as entryUrl; history is cleared one second after
        // the load starts.
        webView.loadUrl(url);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public @NonNull
    String getUrl() {
        return webView.getUrl();
    }

    public void setDownloader(WebkitDownloader downloader) {
        webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    public void setTranslate() {
        webView.setBackgroundColor(0x00000000);
    }

    public void setMediaPlaybackRequiresUserGesture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void invokeJsMethod(String method, Object... parameters) {
        String javascriptCommand;
        StringBuilder paramStr = new StringBuilder();
        // Example: invokeJsMethod("cb", "it's", 3, null) builds
        // "javascript:window.cb('it\'s',3,undefined);"; non-string values go in through their
        // toString form.
        if (parameters != null && parameters.length > 0) {
            for (Object param : parameters) {
                if (param == null) {
                    param = "undefined";
                } else if (param instanceof String) {
                    // escape backslashes first, then quotes, so the value stays inside the literal
                    param = "'" + ((String) param).replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'") + "'";
                }
                if (paramStr.length() > 0) {
                    paramStr.append(",").append(param);
                } else {
                    paramStr.append(param);
                }
            }
            javascriptCommand = String.format(
                    "javascript:window.%s(%s);", method, paramStr);
        } else {
            javascriptCommand = String.format(
                    "javascript:window.%s();", method);
        }
        AlContext.supportLog.v("invoke js method: {0}", javascriptCommand);
        webView.loadUrl(javascriptCommand);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void evaluateJavascript(@NonNull String script, @Nullable ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    public void setWebViewClient(AlWebClient webClient) {
        // Stored as well so destruct releases this client and isOnEntryHost reads its currentUrl.
        this.webClient = webClient;
        webView.setWebViewClient(webClient);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    public void stopLoading() {
        this.webView.stopLoading();
    }

    /**
     * False on the blank page, on the entry page or with no history, so back never leaves the
     * entry page.
     */
    public boolean allowGoBack(String url) {
        return !url.equals(URL_BLANK) && !url.equals(entryUrl) && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void appendUserAgent(String userAgent) {
        // An empty agent is ignored; otherwise it is added after a space, or used alone if the
        // current agent is empty.
        if (!TextUtils.isEmpty(userAgent)) {
            String oldUa = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(
                    (TextUtils.isEmpty(oldUa) ? userAgent : (oldUa + " " + userAgent)));
        }
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    /**
     * Whether the page now shown is on the host this view was opened with; a bridge gives the
     * user's identity only then. Callable from the JavaBridge thread: the page is the one the
     * client recorded in onPageStarted, as WebView.getUrl() may only be called on the UI thread.
     */
    public boolean isOnEntryHost() {
        // The field is read once into a local, since destruct may set it to null on the UI thread.
        AlWebClient client = webClient;
        String current = client == null ? null : client.currentUrl;
        String entry = entryUrl;
        if (current == null || entry == null) {
            return false;
        }
        String host = Uri.parse(entry).getHost();
        return !TextUtils.isEmpty(host) && host.equalsIgnoreCase(Uri.parse(current).getHost());
    }

    public void clearCookie() {
        // Clears history, form data and the cache, including disk files, before the cookies.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // Remove all cookies.
        CookieManager cm = CookieManager.getInstance();
        // Cookies are accepted again before all session and stored cookies are removed.
        cm.setAcceptCookie(true);
        cm.removeSessionCookie();
        cm.removeAllCookie();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching from the window releases the clients.
        destruct();
    }

    public void destruct() {
        // Plain clients go in first so no later callback reaches the released AlWebClient or this
        // view's handler.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        if (webClient != null) {
            webClient.release();
            // Nulling the field makes a second destruct skip the release.
            webClient = null;
        }
        errorHandler = null;
    }

}
