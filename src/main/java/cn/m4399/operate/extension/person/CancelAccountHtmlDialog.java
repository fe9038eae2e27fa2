/*
 * Shows an account-cancellation web page in a ViceDialog and gives it an AppBridge. Setup runs the
 * same OAuth check as BindPhoneDialog: the dialog dismisses itself when the account is missing or
 * invalid, codes 606 to 609 go to handleLoginError, and other codes show as a toast. Through the
 * bridge the page can close this dialog or broadcast a close-all, call logout, and read the stored
 * login type.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

public class CancelAccountHtmlDialog extends ViceDialog {
    public CancelAccountHtmlDialog(@NonNull Activity activity, String title, String url, boolean fullScreen) {
        super(activity, url, new AbsDialog.Builder().title(title), fullScreen);
    }

    @Override
    protected void initViews() {
        super.initViews();
        OauthRequester.requestOauth(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                // A valid model keeps the page open. Without a model, or with an invalid user, the
                // dialog closes before the error is shown.
                if (model == null || !model.userValid()) {
                    dismiss();
                    if (result.code() == 606
                            || result.code() == 607
                            || result.code() == 608
                            || result.code() == 609) {
                        AccountApi.handleLoginError(SdkProvider.getInstance().getActivity(), result.code(),
                                result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "AppBridge");
    }

    @JavascriptInterface
    @Keep
    public void finish(boolean isCloseAll) {
        // True broadcasts a close-all to the SDK's current activity. False dismisses only this
        // dialog.
        if (isCloseAll) {
            WindowHelper.broadcastCloseAll(SdkProvider.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @JavascriptInterface
    @Keep
    public void logout() {
        // WebView calls JavaScript interface methods on a background thread, so the
        // floating-control and user-center changes are posted to the owner activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountApi.setFloatingEnabled(true);
                UserCenterLayout.closeUserCenter(SdkProvider.getInstance().getActivity());
            }
        });

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    @Keep
    public String getLoginType() {
        // Reads the key_login_type preference and falls back to the literal default when nothing
        // has been saved.
        return SdkPreference.get("key_login_type", "4399");
    }
}
