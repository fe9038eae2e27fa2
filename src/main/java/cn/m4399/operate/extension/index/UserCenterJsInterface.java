/*
 * Gives the user-center page its native calls. Each page method hops to the UI thread with
 * runOnUiThread, then opens a dialog, hides the placeholder or closes the container. Face
 * verification runs in two steps. First, faceVerify asks FVStatusProvider for the status, with a
 * FvDialogFinishedListener. Then the resulting dialog's button funcs come back through setOnClick,
 * which asks for the status again, starts a RequestTask for an order, or closes the dialog and
 * shows the floating ball again.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The "opeNativeApi" bridge of the user-center pages: the basic page api, plus the native dialogs
 * these pages open (phone binding, password change, account cancellation, coupon verification and
 * the face verification of the settings page).
 * <p>
 * The page calls in on a WebView background thread, so dialogs are shown on the UI thread.
 */
@Keep
public class UserCenterJsInterface extends BasicJsProvider {
    /**
     * Unlike the other fields, this one is package-private. It is the activity every dialog here
     * is built on and posted through.
     */
    final Activity activity;
    private final AlWebView webView;
    /**
     * The dialog hosting this page; the placeholder and close calls act on it.
     */
    private final Dialog container;

    /**
     * @param container the dialog holding the page
     * @param from      where the page was opened from; not read here
     */
    public UserCenterJsInterface(Activity activity, AlWebView webView, Dialog container, String from) {
        this.activity = activity;
        this.webView = webView;
        this.container = container;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected AlWebView getWebView() {
        return webView;
    }

    /**
     * The page is ready: the loading placeholder of the container goes away.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread because it changes a view of the container.
                WindowHelper.setPlaceholderVisibility(container, View.GONE);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // cancel rather than dismiss, so any cancel listener on the container also runs
                // before the dialog closes.
                container.cancel();
            }
        });
    }

    /**
     * Asks the user to verify a phone for the coupon; once the phone is bound the page is told to
     * refresh the user.
     */
    @JavascriptInterface
    public void bindPhone(final String title, final String content, final String confirmText,
                          final String url, final boolean closeVisible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener refreshes the page's user on any finish, whatever the result holds,
                // by calling the page method opeApi.onUserRefresh by name.
                new CouponVerifyDialog(activity, title, content, confirmText, url, closeVisible,
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                webView.invokeJsMethod("opeApi.onUserRefresh");
                            }
                        }).show();
            }
        });
    }

    @JavascriptInterface
    public void openBindPhone(final String title, final String url, final boolean fullScreen) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new BindPhoneDialog(activity, title, url, fullScreen).show();
            }
        });
    }

    @JavascriptInterface
    public void openChangePassword(final String title, final String url, final boolean fullScreen) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Note the argument order: this dialog takes the url before the title, unlike the
                // bind-phone and cancel-account dialogs.
                new ChangePasswordDialog(activity, url, title, fullScreen).show();
            }
        });
    }

    @JavascriptInterface
    public void openCancelAccount(final String title, final String url, final boolean fullScreen) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, title, url, fullScreen).show();
            }
        });
    }

    /**
     * Face verification from the settings page: the server tells the status, which is shown in
     * the face-verify dialog.
     */
    @JavascriptInterface
    public void faceVerify() {
        // Always uses the maintain key.
        fVStatusHandle(FVStatusProvider.Key.maintain.name());
    }

    /**
     * Shows the face-verify dialog for the given status key (a FVStatusProvider.Key name).
     */
    void fVStatusHandle(String status) {
        // No dialog is passed on this first request, since none is shown yet; setOnClick passes
        // its open dialog when it asks again.
        FVStatusProvider.requestStatus(null, status, FVStatusProvider.Type.setting.type,
                new FvDialogFinishedListener(this));
    }

    /**
     * Runs the func of a face-verify dialog button: "face_detect" starts the verification of the
     * order (or asks the status again when there is none); any other func closes the dialog and
     * shows the floating ball again.
     */
    void setOnClick(Activity activity, FVBaseDialog dialog, String func, String orderNo) {
        // Calling equals on the constant means a null func causes no error; it falls to the close
        // branch.
        if ("face_detect".equals(func)) {
            if (TextUtils.isEmpty(orderNo)) {
                // A null or empty order number repeats the status request with the same key and
                // type, and hands the open dialog to FVStatusProvider.
                FVStatusProvider.requestStatus(dialog, FVStatusProvider.Key.maintain.name(),
                        FVStatusProvider.Type.setting.type, new FvDialogFinishedListener(this));
            } else {
                // The dialog is closed before the task is posted. runOnUiThread runs the task at
                // once when already on the UI thread, otherwise it queues it.
                dialog.dismiss();
                activity.runOnUiThread(new RequestTask(this, orderNo));
            }
        } else {
            // Any func other than face_detect, null included, ends the flow and brings the
            // floating ball back with the FV source.
            dialog.dismiss();
            SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.FV);
        }
    }
}
