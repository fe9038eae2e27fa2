/*
 * Helpers for captcha images. One clips a bitmap to a rounded rectangle. The other rescales a
 * bitmap to a target height and keeps its aspect ratio, but returns the source unchanged when any
 * dimension is not positive.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * The rounded rectangle is drawn first as a mask. With SRC_IN the source is then kept only
     * where the mask is opaque, so the corners outside the radius become transparent. ARGB_8888 is
     * what lets those corners hold alpha.
     */
    static Bitmap roundCorners(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    /**
     * The width is derived with integer math: a 300x150 source scaled to 60 gives w2 = 60*300/150
     * = 120. Non-positive sizes return early, which also avoids dividing by zero. The filter flag
     * smooths the resize.
     */
    static Bitmap scaleToHeight(Bitmap source, int h2) {
        int width = source.getWidth();
        int h1 = source.getHeight();

        if (width <= 0 || h1 <= 0 || h2 <= 0) {
            return source;
        }

        int w2 = h2 * width / h1;

        Matrix matrix = new Matrix();
        matrix.postScale((float) w2 / width, (float) h2 / h1);

        return Bitmap.createBitmap(source, 0, 0, width, h1, matrix, true);
    }
}
