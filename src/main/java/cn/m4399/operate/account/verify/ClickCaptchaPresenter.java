/*
 * Drives the click captcha in two steps. loadCaptcha fetches an image and a prompt, keeps the
 * server's captcha id and hands a bitmap and tip text to the callback. submitClicks then sends the
 * clicked points with that id and, on success, passes a RetValue holding the returned token to the
 * callback. The id is the only state shared between the two calls, so submitClicks relies on an
 * earlier successful loadCaptcha, and each later successful load replaces the id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;

import org.json.JSONObject;

/**
 * Loads the click captcha and checks the clicked points.
 */
class ClickCaptchaPresenter {
    private static final String CLICK_CHECK_URL =
            "https://api.sdk-vendor.example/captcha/click-check.html";
    private final ClickCaptchaCallback callback;
    // This id was returned from server, and should be kept for the next post.
    private String captchaId;

    ClickCaptchaPresenter(ClickCaptchaCallback cb) {
        callback = cb;
    }

    /**
     * Builds the check payload as hand-written JSON with fixed w and h values; points (170,138)
     * and (20,40) give {"w":544,"h":306,"c":[{"x":170,"y":138},{"x":20,"y":40}]}.
     */
    private String buildPointsJson(final List<Pair<Integer, Integer>> points) {
        final StringBuilder clickPoint = new StringBuilder();
        clickPoint.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> pair : points) {
            // {"x":170,"y":138},
            clickPoint.append("{\"x\":").append(pair.first);
            clickPoint.append(",\"y\":").append(pair.second);
            clickPoint.append("},");
        }
        // Remove the tail comma
        final int last = clickPoint.lastIndexOf(",");
        clickPoint.replace(last, last + 1, "");
        // End of array
        clickPoint.append("]}");
        return clickPoint.toString();
    }

    void loadCaptcha(final String url) {
        Request.get().api(url)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Only code 100 counts as a loaded captcha; any other code sends the
                        // server message to showCaptchaError and leaves the stored id unchanged.
                        if (result.code() == 100) {
                            final JSONObject data = result.data().json();
                            final byte[] bytes = Base64.decode(data.optString("img"), Base64.DEFAULT);
                            // decodeByteArray returns null when the bytes are not a decodable
                            // image, and that null is passed on to showCaptcha.
                            final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                            captchaId = data.optString("captchaId"); // The id should be returned to server.
                            final String tips = Res.getString(Res.string("m4399_ope_verify_click_captcha_text"),
                                    data.optString("text"));

                            callback.showCaptcha(bmp, tips);
                        } else {
                            callback.showCaptchaError(result.message());
                        }
                    }
                });
    }

    /**
     * The points go out as request parameters together with the id from the last load; the
     * callback then hears either onVerified or onError with the server message.
     */
    void submitClicks(final List<Pair<Integer, Integer>> points) {
        Request.get().api(CLICK_CHECK_URL)
                .params("refer", "sdk")
                .params("captchaId", captchaId)
                .params("v", buildPointsJson(points)) // clicked points
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.code() == 100) {
                            JSONObject body = result.data().json();
                            // captcha_id echoes the stored id, and this presenter always sets type
                            // to "0".
                            RetValue ret = new RetValue()
                                    .chain("v_token", body.optString("token"))
                                    .chain("captcha_id", captchaId)
                                    .chain("type", "0");

                            callback.onVerified(ret);
                        } else {
                            callback.onError(result.message());
                        }
                    }
                });
    }

    /**
     * showCaptcha and showCaptchaError answer loadCaptcha; onVerified and onError answer
     * submitClicks.
     */
    public interface ClickCaptchaCallback {

        void showCaptcha(Bitmap bitmap, String tips);

        void showCaptchaError(String reason);

        void onVerified(RetValue retValue);

        void onError(String reason);
    }
}
