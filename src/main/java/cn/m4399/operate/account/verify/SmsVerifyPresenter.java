/*
 * Drives the SMS verification screen: it posts phone checks and SMS code checks to the oauth
 * endpoints and reports each outcome to the SmsVerifyView, which owns all the UI. Both requests
 * send the phone encoded with ApiClient.encodeBase64Param, while the RetValue passed on after a
 * successful check holds the plain values.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ApiClient;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * SMS verify.
 */
class SmsVerifyPresenter {
    private static final String VALIDATE_URL = "https://api.sdk-vendor.example/openapiv2/oauth-doPhoneValidate.html";
    /**
     * Type value put in the RetValue after a successful SMS check.
     */
    private static final String SMS_TYPE = "1";
    private final SmsVerifyView view;

    SmsVerifyPresenter(SmsVerifyView view) {
        this.view = view;
    }

    /**
     * Progress is shown before the request, and hideProgress runs after either branch, so every
     * response closes it.
     */
    void verifySmsCode(final String code, final String phone) {
        view.showProgress();
        // The uid base params get the encoded phone and the raw code the user typed.
        ChainedMap params = SdkProvider.getInstance().getUidParams()
                .chain("phone", ApiClient.encodeBase64Param("TiXOU", phone))
                .chain("sms_code", code);
        Request.post().api(VALIDATE_URL).body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Any code other than 200, a network failure included, only toasts the
                        // message and leaves onSmsVerified uncalled.
                        if (result.code() != 200) {
                            view.showToast(result.message());
                        } else {
                            // Unlike the request params, the result carries the plain phone. The
                            // server message travels along because the view shows it as a toast.
                            final RetValue ret = new RetValue()
                                    .chain("phone", phone)
                                    .chain("sms_code", code)
                                    .chain("type", SMS_TYPE)
                                    .chain("message", result.message());
                            view.onSmsVerified(ret);
                        }
                        view.hideProgress();
                    }
                });
    }

    /**
     * This posts the encoded phone to the captcha endpoint as a phone check. A 200 response lets
     * the view open the captcha dialog, a network error only toasts, and any other failure shows
     * the server-supplied "config" dialog.
     */
    void requestCaptcha(final String phone, String url) {
        // Base params come from getRawParams for the given url, not from the uid params that
        // verifySmsCode uses.
        final ChainedMap params = SdkProvider.getInstance().getRawParams(url)
                .chain("phone", ApiClient.encodeBase64Param("TiXOU", phone));
        Request.post().api("https://api.sdk-vendor.example/openapiv2/oauth-captcha.html").body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.code() == 200) {
                            view.onPhoneChecked();
                        } else if (result.isNetworkError()) {
                            ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                        } else {
                            view.showServerDialog(result.data().json().optJSONObject("config"));
                        }
                    }
                });
    }

    /**
     * Implemented by the screen; verifySmsCode brackets its request with showProgress and
     * hideProgress, while requestCaptcha shows no progress.
     */
    public interface SmsVerifyView {
        void onSmsVerified(RetValue retValue);

        void showToast(String msg);

        void showProgress();

        void hideProgress();

        void onPhoneChecked();

        void showServerDialog(JSONObject config);
    }
}
