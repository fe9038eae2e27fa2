/*
 * Shows a password-change web page in the vice dialog frame, with a titled navigation bar whose
 * back action dismisses it. When views are set up it checks the OAuth state and closes itself if
 * the user is not valid. Page results go through PasswordPageClient, which calls back into
 * onPageUrlError.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.OauthRequester;

public class ChangePasswordDialog extends ViceDialog {
    private final String title;

    /**
     * Uses the ViceDialog constructor that takes a builder, so navigation option 0 and the
     * portrait-only layout apply.
     */
    public ChangePasswordDialog(@NonNull Activity activity, String url, String title, boolean inFullScreen) {
        super(activity, url, new AbsDialog.Builder(), inFullScreen);
        this.title = title;
    }

    // Lets the page client reach the inherited url error handling.
    void onPageUrlError(String extra, String resp) {
        super.onUrlError(extra, resp);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // With no model or an invalid user, the dialog closes before the error is shown; codes 606
        // to 609 go to the account login-error handler on the SDK's current activity, and any
        // other failure becomes a toast.
        OauthRequester.requestOauth(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                if (model == null || !model.userValid()) {
                    ChangePasswordDialog.this.dismiss();

                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        AccountApi.handleLoginError(SdkProvider.getInstance().getActivity(), result.code(), result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });

        // Replaces the superclass's web client, so every finished page runs the timeout check and
        // success interception.
        webView.setWebViewClient(new PasswordPageClient(ChangePasswordDialog.this,
                this.getContext(), webView));
        // Navigation bar.
        new Navigation(findViewById(Res.id("m4399_ope_id_container"))).title(this.title)
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangePasswordDialog.this.dismiss();
                    }
                });
    }
}
