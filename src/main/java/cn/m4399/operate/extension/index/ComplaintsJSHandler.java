/*
 * Forwards the page's success call to the host's listener. If no listener is set, the call is
 * dropped.
 */
package cn.m4399.operate.extension.index;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * Registered as "CommitComplaintsSuccess": the complaint page calls onCommitSuccess() once the
 * complaint is submitted.
 */
@Keep
public class ComplaintsJSHandler {
    private OnCommitListener listener;

    public void setListener(OnCommitListener listener) {
        this.listener = listener;
    }

    /**
     * The annotation is what lets the page call this method. The call arrives on a WebView thread,
     * not the UI thread.
     */
    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        if (listener != null) {
            listener.onCommitSuccess();
        }
    }

    public interface OnCommitListener {
        void onCommitSuccess();
    }
}
