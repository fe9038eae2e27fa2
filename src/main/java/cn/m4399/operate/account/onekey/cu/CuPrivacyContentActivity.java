/*
 * Shows a privacy agreement page in a WebView, with the title and URL taken from intent extras and
 * a string resource as the fallback URL. The layout and the exit animations come from the
 * CuLoginManager's page config, reached through OneKeyLoginManager. The page stays hidden while
 * loading and a progress bar tracks it. Back steps through web history before closing. onDestroy
 * clears the WebView's cache, history and form data and removes all cookies.
 */
package cn.m4399.operate.account.onekey.cu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

/**
 * 该activity用于加载第三方协议的h5页面
 */
public class CuPrivacyContentActivity extends FragmentActivity {
    /**
     * Intent extra holding the page URL; without it the Unicom protocol URL resource is loaded.
     */
    public static final String ENTRY_KEY = "UcPrivacyContentActivity.KEY_ENTRY";
    /**
     * Intent extra holding the title; without it the layout's own title text stays.
     */
    public static final String TITLE_KEY = "UcPrivacyContentActivity.KEY_TITLE";

    private AuthPageConfig pageConfig() {
        // Requires the current login implementation to be a CuLoginManager whose login page has
        // already opened. Otherwise the cast fails or the returned config is null.
        CuLoginManager loginManager = (CuLoginManager) OneKeyLoginManager.getInstance().getLoginImpl();
        return loginManager.getPageConfig();
    }

    /**
     * set webView setting
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        TextView titleView = findViewById(Res.id("ct_account_webview_title"));
        if (getIntent() != null && getIntent().getStringExtra(TITLE_KEY) != null) {
            titleView.setText(getIntent().getStringExtra(TITLE_KEY));
        }
        // Closing goes through finish, so the slogan exit animation also plays here.
        bindClick(Res.id("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CuPrivacyContentActivity.this.finish();
            }
        });

        final WebView webView = (WebView) findViewById(Res.id("ct_account_webview"));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is looked up on every progress change rather than kept in a field.
                final ProgressBar bar = (ProgressBar) findViewById(Res.id("ct_account_progressbar_gradient"));
                // At 100 the bar shows full progress and is hidden 400 ms later; any lower value
                // shows it again.
                if (newProgress == 100) {
                    bar.setProgress(newProgress);
                    bar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bar.setVisibility(View.GONE);
                        }
                    }, 400);
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(newProgress);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                AlLog.v("------> shouldInterceptRequest: %s", request.getUrl());
                // Only logs the URL and keeps the default loading behaviour.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AlLog.v("======> onPageStarted: %s", url);
                // Hiding the WebView while loading keeps a half-drawn page out of sight until
                // onPageFinished shows it again.
                webView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AlLog.v("++++++> onPageStarted: %s", url);
                webView.setVisibility(View.VISIBLE);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // enable JavaScript.
        webSettings.setJavaScriptEnabled(true);
        // set file access
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        // Database and DOM storage are turned on for the page's scripts.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Never allow mixed HTTP/HTTPS content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        String url = null;
        if (getIntent() != null && getIntent().getStringExtra(ENTRY_KEY) != null) {
            url = getIntent().getStringExtra(ENTRY_KEY);
        } else {
            url = getString(Res.string("m4399_login_privacy_protocol_unicom"));
        }
        // Runs once per onCreate; a recreated activity loads the URL again.
        webView.loadUrl(url);
    }

    private void bindClick(int id, View.OnClickListener onClickListener) {
        // Marks the view clickable and focusable before attaching the listener.
        final View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(onClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupWebView, which looks up its views by id.
        setContentView(pageConfig().getPrivacyWebLayout());
        setupWebView();
    }

    @Override
    public void finish() {
        super.finish();
        // Setting the transition right after super.finish makes the config's slogan resources the
        // exit animation.
        overridePendingTransition(pageConfig().getSloganRes(), pageConfig().getSloganSizeRes());
    }

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(Res.id("ct_account_webview"));
        // Steps back through pages opened inside the WebView before leaving the activity.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear cache
        WebView webView = (WebView) findViewById(Res.id("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        // CookieManager is shared across the whole process, so this removes cookies for every
        // WebView in the app, not only this page.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }
}
