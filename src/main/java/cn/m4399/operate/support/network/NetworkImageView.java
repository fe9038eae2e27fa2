package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.support.AlContext;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private NetworkImageLoader.Transformer[] transformers;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * setDefaultImageResId() on the view.
     * <p/>
     * NOTE: If applicable, setDefaultImageResId() and setErrorImageResId() should be called prior
     * to calling this function.
     *
     * @param url         The URL that should be loaded into this ImageView.
     * @param transformer the transform transformers.
     */
    public void setImageUrl(String url, NetworkImageLoader.Transformer... transformer) {
        // Uses the loader from AlContext; the transformers are stored before the load starts, so
        // they also apply to a bitmap the memory cache delivers at once.
        this.transformers = transformer;
        super.setImageUrl(url, AlContext.imageLoader());
    }

    /**
     * Sets the url with the given loader and transformers.
     */
    void loadImage(String url, NetworkImageLoader loader, NetworkImageLoader.Transformer... transformer) {
        this.transformers = transformer;
        super.setImageUrl(url, loader);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null || transformers == null) {
            super.setImageBitmap(bm);
            return;
        }

        Drawable drawable = null;
        // Each transformer gets a new BitmapDrawable of the original bitmap, and only the last
        // result is kept; results are not chained.
        for (NetworkImageLoader.Transformer trans : transformers) {
            drawable = trans.transform(new BitmapDrawable(bm));
        }
        // A null result from the last transformer falls back to the unmodified bitmap.
        if (drawable != null) {
            super.setImageDrawable(drawable);
        } else {
            super.setImageBitmap(bm);
        }
    }
}
