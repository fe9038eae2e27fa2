/*
 * Handles the image step before an SMS is sent. loadCaptcha posts the SDK's raw parameters for the
 * given url to the captcha endpoint, keeps the returned captcha id and shows the decoded image.
 * sendSmsCode posts the same kind of parameters plus that id, the typed captcha text and the
 * encoded phone to the SMS endpoint. Results come back through SmsCaptchaCallback, and sendSmsCode
 * takes its id from the last successful load.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ApiClient;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * Loads the image captcha and requests the SMS code.
 */
class SmsCaptchaPresenter {
    private static final String SMS_URL = "https://api.sdk-vendor.example/openapiv2/oauth-smPhoneSms.html";
    private final SmsCaptchaCallback callback;
    // This id was returned from server, and should be kept for the next post.
    private String captchaId;

    SmsCaptchaPresenter(SmsCaptchaCallback cb) {
        callback = cb;
    }

    void loadCaptcha(final String url) {
        final ChainedMap params = SdkProvider.getInstance().getRawParams(url);
        Request.post().api("https://api.sdk-vendor.example/openapiv2/oauth-captcha.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Success here is code 200, unlike the click captcha's 100; other codes go
                        // to onCaptchaError with the server message and keep the old id.
                        if (result.code() == 200) {
                            final JSONObject data = result.data().json();

                            captchaId = data.optString("captcha_id"); // The id should be returned to server.
                            final byte[] bytes = Base64.decode(data.optString("image"), Base64.DEFAULT);
                            final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                            callback.showCaptcha(bmp);
                        } else {
                            callback.onCaptchaError(result.message());
                        }
                    }
                });
    }

    void sendSmsCode(String captchaCode, final String phone, String url) {
        // Null becomes an empty string, so the body always carries a captcha_code entry; a
        // non-empty code passes through unchanged.
        captchaCode = null == captchaCode || captchaCode.isEmpty() ? "" : captchaCode;
        Request.post().api(SMS_URL)
                .body(SdkProvider.getInstance().getRawParams(url)
                        .chain("captcha_id", captchaId)
                        .chain("captcha_code", captchaCode)
                        .chain("phone", ApiClient.encodeBase64Param("TiXOU", phone))
                ).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                final int code = result.code();
                if (code == 200) {
                    callback.onSmsSent();
                } else if (code == 10211) { // phone number error
                    callback.onPhoneError(Res.getString(Res.string("m4399_ope_verify_sms_phone_number_err_text")));
                } else {
                    callback.onSendError(result.message());
                }
            }
        });
    }

    public interface SmsCaptchaCallback {

        void showCaptcha(Bitmap bitmap);

        void onCaptchaError(String err);

        void onSmsSent();

        void onSendError(String err);

        void onPhoneError(String err);
    }
}
