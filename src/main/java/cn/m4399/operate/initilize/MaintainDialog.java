/*
 * Shows a maintenance notice as a web page inside a translucent dialog, and lets that page talk to
 * native code through a JavaScript bridge named opeNativeApi. The cancelable flag from the
 * constructor decides whether the user can dismiss the dialog, whether its close buttons are
 * shown, and what the page reads back through the bridge. When the page fails to load, onUrlError
 * keeps the error view's close button in line with that flag, and retryLoad swaps the web view
 * back in and reloads it. Every close path ends in dismiss, so a dismiss listener set by the
 * caller runs afterwards.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

class MaintainDialog extends HtmlDialog {

    private ImageView closeButton;
    /**
     * Read by the bridge's cancelable() and by initViews and onUrlError to show or hide the close
     * buttons.
     */
    final boolean cancelable;

    MaintainDialog(@NonNull Activity activity, String url, String title, boolean cancelable) {
        super(activity,
                url,
                2,
                new AbsDialog.Builder().theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                        .layout(Res.layout("m4399_ope_maintain_dialog"))
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .title(title)
                        .cancelable(cancelable));
        this.cancelable = cancelable;
        // The bridge and its UI-thread calls reach the activity through getOwnerActivity, so it is
        // set here.
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        // The base setup runs first; the code below uses super.webView straight after it.
        super.initViews();
        UserCenterJsInterface jsInterface = new UserCenterJsInterface(getOwnerActivity(), super.webView, this, "") {
            @Override
            @JavascriptInterface
            public void performAction(String jsonAction) {
                // JavaScript interface methods are not called on the UI thread, so the dim is
                // cleared through runOnUiThread and restored on the main looper one second after
                // super.performAction returns.
                MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                super.performAction(jsonAction);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaintainDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                }, 1000);
            }

            @JavascriptInterface
            @Keep
            public void dismissDialog() {
                dismiss();
            }

            // Dismissing through the bridge ends the bridge's own dismiss and then closes this
            // dialog as well.
            @Override
            public void dismiss() {
                super.dismiss();
                MaintainDialog.this.dismiss();
            }

            @JavascriptInterface
            @Keep
            public boolean cancelable() {
                return MaintainDialog.this.cancelable;
            }
        };
        super.webView.addJsInterface(jsInterface, "opeNativeApi");
        // 处理关闭按钮
        if (cancelable) {
            setVisibleOrInvisible(Res.id("m4399_ope_id_iv_close"), true);
            setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaintainDialog.this.dismiss();
                }
            });
        }
        // 处理网络错误时的关闭按钮
        setOnClick(Res.id("m4399_ope_id_net_error_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaintainDialog.this.dismiss();
            }
        });
        super.webView.setTranslate();
    }

    @Override
    public void onUrlError(String title, String description) {
        super.onUrlError(title, description);
        // 给错误对话框设置关闭按钮
        if (closeButton == null) {
            closeButton = (ImageView) findViewById(Res.id("m4399_ope_id_net_error_iv_close"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaintainDialog.this.dismiss();
                }
            });
        }
        // 如果在维护界面失败前没有提供关闭按钮，则失败后也不提供
        if (!cancelable) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void retryLoad() {
        // Undoes what the error state shows: the web view becomes visible and the error view is
        // hidden before the page is reloaded.
        super.webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        WebView webView = (WebView) findViewById(Res.id("m4399_native_webview"));
        webView.reload();
    }
}
