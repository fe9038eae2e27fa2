/*
 * Fetches URLs with GET requests in two ways. loadImage decodes the bytes into a bitmap, shrinks
 * it when its pixel memory reaches MAX_BITMAP_BYTES, and caches it in memory under the URL, which
 * getBitmap later reads. downloadFile writes the raw bytes to a path. Responses without data, and
 * bytes that do not decode, are dropped without notice, so nothing is cached for them.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class ImageDownloader {
    /**
     * Pixel memory limit of 4 MiB, i.e. 4,194,304 bytes.
     */
    private static final int MAX_BITMAP_BYTES = 1024 * 1024 * 4;

    private void saveFile(String path, byte[] dat) {
        File file = new File(path);
        // Writes only when touchIfNeed returns true; write failures are only printed.
        if (SdkFileIO.touchIfNeed(file)) {
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(dat, 0, dat.length);
                os.flush();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final NetworkImageLoader.MemoryCache memoryCache = new NetworkImageLoader.MemoryCache();

    void loadImage(final String url) {
        Request.get().api(url).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (null != result.data()) {
                    byte bytes[] = result.data().data();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap;
                    if (null == (bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                            bytes.length, options))) {
                        return;
                    }

                    int h = bitmap.getHeight();
                    // Row bytes times height gives the bitmap's pixel memory, e.g. a 2000x1500
                    // ARGB_8888 image takes 8000 x 1500 = 12,000,000 bytes.
                    int l = bitmap.getRowBytes() * h;
                    if (l >= MAX_BITMAP_BYTES) {
                        // The ratio of limit to size is rounded to one decimal, with Locale.US so
                        // that the separator is a dot parseFloat accepts; 4,194,304 / 12,000,000 ≈
                        // 0.35 gives 0.3. The scale applies to both axes, so memory falls by its
                        // square: 600x450 takes 1,080,000 bytes.
                        float scale2 = Float.parseFloat(new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US))
                                .format(MAX_BITMAP_BYTES / (float) l));
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale2, scale2);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    memoryCache.putBitmap(url, bitmap);
                }
            }
        });
    }

    Bitmap getBitmap(String url) {
        return memoryCache.get(url);
    }

    void downloadFile(final String path, final String url) {
        Request.get().api(url).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (null != result.data()) {
                    saveFile(path, result.data().data());
                }
            }
        });
    }
}
