/*
 * JavaScript bridge the user-center page reaches as opeNativeApi. It reuses the shared user-center
 * interface and keeps the owning dialog so page events can update it.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.support.component.webview.AlWebView;

class NativeApiBridge extends UserCenterJsInterface {
    final UserCenterDialog owner;

    NativeApiBridge(UserCenterDialog dialog, Activity host, AlWebView webView,
                    Dialog container, String from) {
        super(host, webView, container, from);

        owner = dialog;
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so the first-open check is posted
     * through the owner activity after the base placeholder handling.
     */
    @Override
    @JavascriptInterface
    public void hidePlaceholder() {
        super.hidePlaceholder();

        // 当前是否且之前未加载，再通知网页
        owner.getOwnerActivity().runOnUiThread(new FirstOpenTask(this));
    }
}
