/*
 * A full-screen form of phone binding: an HtmlFullScreenDialog that is cancelable, full width,
 * uses the HTML fragment layout and has a no-title full-screen theme. It exposes the same
 * bindPhoneCallback bridge, where onResult stores the code and dismisses, while result only stores
 * the code. Unlike BindPhoneDialog, it does no OAuth check and no exposure report.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneFullScreenDialog extends HtmlFullScreenDialog {
    public static final int STATE_BOUND = 1;
    public static final int STATE_UNBOUND = 2;
    /**
     * Stays -2 when the page never reports, which keeps it apart from STATE_BOUND and
     * STATE_UNBOUND.
     */
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(@NonNull Activity activity, String url) {
        super(activity, url, 2,
                new AbsDialog.Builder()
                        .cancelable(true)
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .layout(Res.layout("m4399_ope_support_fragment_html"))
                        .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    @Keep
    public void onResult(int code, String phone) {
        // The phone argument is discarded; the dialog closes right after the code is stored.
        resultCode = code;
        dismiss();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    @Keep
    public void result(int code, String phone) {
        resultCode = code;
    }
}
