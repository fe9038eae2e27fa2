/*
 * Shows a general web page whose title, URL, navigation, progress style and orientation come from
 * a JSON attachment. The static open method turns the JSON into HtmlFragment creator options.
 * onViewCreated then applies the requested orientation, routes the back key, registers for user
 * changes and exposes a BasicJsProvider wired to this fragment. Back presses close an error view
 * first and otherwise go to the page's back handler. A user change or the close button on the
 * error view shuts the fragment, and finishing the activity unregisters the observer.
 */
package cn.m4399.operate.component.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.KeyboardMonitor;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * A fragment for general web-page display.
 */
public class GeneralHtmlFragment extends HtmlFullScreenFragment implements Observer {

    /**
     * Static and set by open, then read by the next fragment's onViewCreated. The latest open call
     * decides the orientation.
     */
    private static String orientation;

    private KeyboardMonitor htmlSession;
    private BasicJsProvider jsProvider;

    public static void open(Activity activity, JSONObject attachment) {
        AlLog.v("[FAB] open general html fragment: %s", attachment);
        String title = attachment.optString("title", "");
        String url = attachment.optString("url");
        orientation = attachment.optString("orientation");
        // Maps "inside" to 1 and "outside" to 0. Any other value, including the default "none",
        // gives 2.
        int navigation = 2;
        String navStr = attachment.optString("navigation", "none");
        if ("inside".equals(navStr)) {
            navigation = 1;
        } else if ("outside".equals(navStr)) {
            navigation = 0;
        }
        // Only "circle" turns on progress style 1; anything else gives 0.
        boolean loading = "circle".equals(attachment.optString("progress"));

        HtmlFragment.Creator()
                .clazz(GeneralHtmlFragment.class)
                .title(title)
                .url(url)
                .navigation(navigation)
                .progress(loading ? 1 : 0)
                .start(activity, OperateActivity.class);
    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_pay_status_common_fragment");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Use the orientation requested by the page, else the configured one.
        int ori = OperateCenter.getInstance().getConfig().getOrientation();
        // Any value other than "landscape" or "portrait" keeps the configured orientation.
        if ("landscape".equals(orientation)) {
            ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        setOrientation(ori);

        // Registered here and removed in onActivityFinish, so user changes close the page while it
        // is shown.
        SdkProvider.getInstance().addUserObserver(this);
        webView.findViewById(Res.id("m4399_native_webview"))
                .setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Only the key-down of back is consumed; the matching key-up falls
                        // through.
                        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                                keyCode == KeyEvent.KEYCODE_BACK) {
                            return onBackPressed();
                        }
                        return false;
                    }
                });

        super.onViewCreated(view, savedInstanceState);

        // Exposes the native API to the page; dismiss closes this fragment.
        jsProvider = new BasicJsProvider() {
            @Override
            protected Activity getActivity() {
                return GeneralHtmlFragment.this.getActivity();
            }

            @Override
            protected AlWebView getWebView() {
                return GeneralHtmlFragment.this.webView;
            }

            @Keep
            @JavascriptInterface
            @Override
            public void dismiss() {
                AlLog.v("[FAB] #### onBackPressed");
                closeFragment();
            }
        };
        // Registered only after super.onViewCreated, so webView calls made here come after the
        // base setup.
        webView.addJsInterface(jsProvider, jsProvider.exposedName);
    }

    @Override
    public void onUrlError(String url, String error) {
        super.onUrlError(url, error);

        // Both the error view and its close button only become available after the base error
        // handling runs.
        errorView.findViewById(Res.id("m4399_ope_webview_error_view_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeFragment();
                    }
                });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Close when the observed provider notifies.
        closeFragment();
    }

    @Override
    public boolean onBackPressed() {
        AlLog.v("[FAB] #### onBackPressed");
        if (isErrorViewShown()) {
            closeFragment();
            return true;
        } else if (jsProvider != null) {
            return jsProvider.handleEvent(BasicJsProvider.E_BACK_PRESSED) || super.onBackPressed();
        } else {
            return super.onBackPressed();
        }
    }

    protected final boolean isErrorViewShown() {
        View container = findView(Res.id("m4399_webview_error_view_container"));
        // False when the container is missing or not visible.
        return null != container && container.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // Tells the floating-button controller that focus has come back once this page ends.
        SdkProvider.getInstance().getFabController().onWindowFocusChanged(true);
        if (htmlSession != null) {
            htmlSession.stop();
            htmlSession = null;
        }
        // Unregistering stops user changes from reaching a fragment that has already finished.
        SdkProvider.getInstance().deleteUserObserver(this);
    }
}
