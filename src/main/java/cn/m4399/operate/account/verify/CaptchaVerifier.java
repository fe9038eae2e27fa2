/*
 * Network side of the slide captcha. fetchCaptcha loads an image set and stores it. verifyPosition
 * then sends the user's x offset, encrypted, together with that stored captcha id. A fetch must
 * therefore have succeeded before verifyPosition is called, or captcha is still null. All results
 * go to the one listener given at construction.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 拼图验证
 *
 * 1. http-get 获取验证码图片及图片ID
 * 2. http-get 校验用户选择的拼图位置
 */
class CaptchaVerifier {

    /**
     * Placed in the type field of the success result to mark this kind of captcha.
     */
    public static final String TYPE_BLOCK = "0";
    static final String CHECK_URL = "https://m.sdk-api.example/captcha/jigsaw-check.html";
    static final String VALIDATE_URL = "https://m.sdk-api.example/openapiv2/oauth-validateCaptchaToken.html";

    private final CaptchaVerifierListener listener;
    /**
     * The captcha loaded last. It is replaced on each successful fetch and read by verifyPosition.
     */
    private CaptchaResponse captcha;

    CaptchaVerifier(CaptchaVerifierListener listener) {
        this.listener = listener;
    }

    /**
     * Uses AES in CBC mode with PKCS5 padding. The key is the MD5 of a fixed seed, which gives 16
     * bytes and so AES-128, and the IV is fixed. The result is then base64-encoded. If any crypto
     * step throws, realDate keeps the plain bytes, and those are base64-encoded instead.
     */
    private String encrypt(String v) {
        byte[] realDate = v.getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update("AES_KEY_SEED_PLACEHOLDER".getBytes("utf-8"));
            byte[] keySeed = digest.digest();
            SecretKeySpec key = new SecretKeySpec(keySeed, "AES");
            IvParameterSpec iv = new IvParameterSpec("79c83220d9974edf".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            realDate = cipher.doFinal(v.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(realDate, Base64.DEFAULT);
    }

    void fetchCaptcha(String abId) {
        // abId is passed directly as the request target.
        Request.get().api(abId).execute(CaptchaResponse.class, new AlListener<CaptchaResponse>() {
            @Override
            public void onFinished(AlResult<CaptchaResponse> result) {
                if (result.success()) {
                    captcha = result.data();
                    listener.onCaptchaLoaded(captcha);
                } else {
                    listener.onLoadFailed(result.message());
                }
            }
        });
    }

    void verifyPosition(int x) {
        // Builds a payload such as {"x":120}.
        String json = String.format(Locale.getDefault(), "{\"x\":%d}", x);
        // Base64.DEFAULT inserts line breaks, so they are stripped before the value is sent as a
        // request parameter.
        json = encrypt(json).replace("\n", "");
        Request.get()
                .api(CHECK_URL)
                .params("refer", "sdk")
                .params("captchaId", captcha.captchaId)
                .params("v", json)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Success is decided by code 100, the same value CaptchaResponse uses. The
                        // reply's token, the stored captcha id and the type tag form the result
                        // that goes to the listener.
                        if (result.code() == 100) {
                            JSONObject json = result.data().json();
                            listener.onVerifySuccess(new RetValue()
                                    .chain("v_token", json.optString("token"))
                                    .chain("captcha_id", captcha.captchaId)
                                    .chain("type", TYPE_BLOCK)
                            );
                        } else {
                            listener.onVerifyFailed(result.message());
                        }
                    }
                });
    }

    /**
     * Callbacks from the verifier: two for the position check and two for loading an image.
     */
    public interface CaptchaVerifierListener {

        void onVerifySuccess(RetValue data);

        void onVerifyFailed(String data);

        void onCaptchaLoaded(CaptchaResponse response);

        void onLoadFailed(String errmsg);

    }

}
