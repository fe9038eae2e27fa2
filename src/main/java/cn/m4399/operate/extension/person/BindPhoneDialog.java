/*
 * Shows a phone-binding web page in a ViceDialog and records the result code the page reports.
 * During setup it checks OAuth and dismisses itself when the account is missing or invalid. It
 * also fills the report source and state strings and reports an exposure. Through
 * bindPhoneCallback, the page calls onResult to store its code and close the dialog, or result to
 * store the code only.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.BindPhoneStats;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneDialog extends ViceDialog {
    public static final int STATE_BOUND = 1;
    public static final int STATE_UNBOUND = 2;
    /**
     * Stays -2 until the page calls back, so a dialog closed without a report matches neither
     * STATE_BOUND nor STATE_UNBOUND.
     */
    public int resultCode = -2;

    public BindPhoneDialog(@NonNull Activity activity, String title, String url,
            boolean fullScreen) {
        super(activity, url, new AbsDialog.Builder().title(title), fullScreen);
    }

    @Override
    protected void initViews() {
        super.initViews();
        OauthRequester.requestOauth(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                final OauthModel model = result.data();
                // A result that carries a valid model leaves the dialog open. Without one, codes
                // 606 to 609 go to handleLoginError and any other code shows its message as a
                // toast. For example, 607 with no model dismisses the dialog and calls
                // handleLoginError.
                if (model == null || !model.userValid()) {
                    BindPhoneDialog.this.dismiss();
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
        ReportParams.source = Res.string("m4399_ope_report_bind_phone_number_source_set");
        ReportParams.state = Res.string("m4399_ope_report_bind_phone_number_state_not_strong");
        BindPhoneStats.reportExposure();

        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    @Keep
    public void onResult(int code, String phone) {
        // Only the code is stored; the phone argument is discarded. Whoever reads resultCode after
        // dismissal sees this value.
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
