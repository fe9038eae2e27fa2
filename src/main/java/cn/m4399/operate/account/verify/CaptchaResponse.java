/*
 * Parses the reply to a captcha fetch. Success means the JSON code is 100. parse decodes two
 * base64 images and the captcha id: the background is the top third of the first image, and the
 * piece is the second image as it is.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class CaptchaResponse implements ResponseModel {

    Bitmap pieceImage;
    Bitmap backgroundImage;
    String captchaId;

    @Override
    public boolean isSuccess(int status, JSONObject result) {
        return result.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        byte[] bytes = Base64.decode(json.optString("img"), Base64.DEFAULT);
        Bitmap combinedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Only rows 0 to height/3 are kept, so a 300x450 combined image yields a 300x150
        // background.
        backgroundImage = Bitmap.createBitmap(combinedBitmap, 0, 0,
                combinedBitmap.getWidth(), combinedBitmap.getHeight() / 3);
        bytes = Base64.decode(json.optString("img2"), Base64.DEFAULT);
        pieceImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        captchaId = json.optString("captchaId");
    }
}
