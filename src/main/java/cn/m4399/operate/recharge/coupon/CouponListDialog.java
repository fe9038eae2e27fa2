/*
 * Dialog that shows the coupon list page with portrait or landscape styling and a close control
 * driven by page load progress. The constructor fixes layout, theme and animation, then hands the
 * fullScreen flag to the base class. initViews adds a native bridge under "opeNativeApi" and a
 * chrome client that forwards load progress to WindowHelper. On each focus change the pay
 * provider's current delay list is pushed into the page.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class CouponListDialog extends CouponBaseDialog {
    /**
     * Holds the constructor's cookie argument, not the entry url; it is handed to
     * UserCenterJsInterface in initViews.
     */
    private final String url;

    public CouponListDialog(@NonNull Activity activity, String entryUrl, boolean fullScreen,
                            String cookie, boolean portrait) {
        // The portrait flag picks the translucent theme; otherwise the opaque vice theme is used.
        super(activity, entryUrl, 2, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(portrait ? Res.style("m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                        : Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog")));
        this.url = cookie;

        setFullScreen(fullScreen);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Removes every "uid-" prefix of the current user from the delays' text, e.g. with uid 123
        // the text "123-a 123-b" becomes "a b"; replaceAll treats that prefix as a regular
        // expression.
        String result = SdkProvider.getInstance().getPayProvider().getDelays()
                .toString()
                .replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        // Invoke js method
        if (webView != null) {
            // Sent on every focus change, whether focus is gained or lost, before the base
            // handling; skipped while the web view is not yet created.
            webView.invokeJsMethod("opeApi.couponRenderStatus", result);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The bridge receives this dialog and the stored cookie value.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView,
                this, url), "opeNativeApi");
        // Replaces the base chrome client so load progress reaches the close control.
        webView.setWebChromeClient(new ProgressWebChromeClient(this, webView));
        // Sets up the circular progress indicator in the dialog layout.
        CircleProgressController.apply((ImageView) findViewById(Res.id("m4399_ope_id_iv_cpb")),
                Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
    }

    /**
     * Static nested class that holds the dialog explicitly, so it keeps no implicit reference to
     * an outer instance.
     */
    private static class ProgressWebChromeClient extends AlWebView.BaseWebChromeClient {
        private final Dialog dialog;

        public ProgressWebChromeClient(Dialog v, AlWebView webView) {
            super(webView);
            this.dialog = v;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress runs from 0 to 100 and goes straight to the close-visibility helper, the
            // same scale the base class uses with 0 or 100.
            WindowHelper.updateCloseVisibility(dialog, newProgress);
        }
    }
}
