/*
 * Dialog that hosts an AlWebView loading entryUrl, with an optional navigation bar and an error
 * view that is inflated once. initViews builds the navigation and installs HtmlDialogWebClient,
 * which rebinds back and close after every page. It then starts the load, with this dialog as the
 * URL error handler and the interceptors from createInterceptors. On a load error, the error view
 * replaces the web view: its body retries and its header opens system settings. When the dialog
 * detaches from the window, the inner native WebView is destroyed.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlDialog extends AbsDialog implements UrlErrorHandler {
    protected final String entryUrl;
    public AlWebView webView;
    /**
     * Assigned in initViews and read by HtmlDialogWebClient after each page finishes.
     */
    Navigation navigation;

    /**
     * Fixed at construction and read once by createNavigation.
     */
    private final int navigationMode;
    protected View errorView;

    public HtmlDialog(
            @NonNull Activity activity, String entryUrl, int navigationMode, Builder builder) {
        super(activity, builder);
        this.entryUrl = entryUrl;
        this.navigationMode = navigationMode;
    }

    /**
     * The chosen stub must be inflated before Navigation wraps the bar, because the bar view
     * exists only after inflation. Only an outside bar receives the builder title, and titleRes is
     * applied after title, so it wins when both are set. Without a bar, the title goes to the
     * dialog itself, and a PlaceholderNavigation is returned so navigation is never null.
     */
    private Navigation createNavigation() {
        // 1: navigation bar inside, 0: outside, anything else: no navigation bar
        if (navigationMode == 1 || navigationMode == 0) {
            boolean inside = navigationMode == 1;
            int id = inside
                    ? Res.id("m4399_webview_stub_inside_nav")
                    : Res.id("m4399_webview_stub_outside_nav");
            ViewStub stub = (ViewStub) findViewById(id);
            stub.inflate();

            Navigation navigation = new Navigation(findViewById(Res.id("m4399_navigation_bar")));
            if (!inside && builder.title != null) {
                navigation.title(builder.title);
            }
            if (!inside && builder.titleRes > 0) {
                navigation.title(builder.titleRes);
            }
            return navigation;
        }

        if (builder.title != null) {
            setTitle(builder.title);
        }
        if (builder.titleRes > 0) {
            setTitle(builder.titleRes);
        }
        return new Navigation.PlaceholderNavigation(getContext());
    }

    /**
     * Makes the back control dismiss the whole dialog instead of stepping back through web
     * history.
     */
    final void bindBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlDialog.this.closeDialog();
            }
        });
    }

    @Override
    protected void initData() {
        updateWindowWidth();
    }

    @Override
    protected void initViews() {
        navigation = createNavigation();
        webView = (AlWebView) findViewById(Res.id("m4399_webview_parent"));
        // The client is installed before loadUrl so that it also sees the first page's events.
        webView.setWebViewClient(new HtmlDialogWebClient(this, getContext(), webView));
        webView.loadUrl(entryUrl, this, createInterceptors());
    }

    /**
     * Hook for subclasses; the default empty array adds no interception.
     */
    protected UrlInterceptor[] createInterceptors() {
        return new UrlInterceptor[]{};
    }

    /**
     * Looks the web view up by id instead of relying on the field, so it does not depend on
     * initViews having run.
     */
    protected void registerJsBridge(Object jsObject, String bridgeName) {
        webView = (AlWebView) findViewById(Res.id("m4399_webview_parent"));
        webView.addJsInterface(jsObject, bridgeName);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The native WebView inside the wrapper is destroyed once the dialog has left the window.
        WebView webView = (WebView) this.webView.findViewById(Res.id("m4399_native_webview"));
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onUrlError(String oriUrl, String finalUrl) {
        // A ViewStub can be inflated only once, so the inflated error view is cached and reused on
        // later errors.
        if (errorView == null) {
            ViewStub errorViewStub = (ViewStub) findViewById(Res.id("m4399_webview_stub_error_view"));
            errorView = errorViewStub.inflate();
        }

        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // While the error view shows, back closes the dialog.
        bindBackAction();
        errorView.findViewById(Res.id("m4399_webview_error_view_container")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryLoad();
                    }
                }
        );
        errorView.findViewById(Res.id("m4399_webview_error_view_header")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                }
        );
    }

    /**
     * Shows the web view again and reloads the entry URL, not the URL that failed.
     */
    protected void retryLoad() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.reloadUrl(entryUrl);
    }

    protected void closeDialog() {
        dismiss();
    }

}
