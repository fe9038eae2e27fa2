/*
 * An ImageView that loads a bitmap through NetworkImageLoader and shows it, passing it first
 * through any transformers it was given. loadImage cancels the request held in imageContainer,
 * stores the transformers, shows the default image and hands the loader a listener. That listener
 * either sets the bitmap, which goes through the overridden setImageBitmap, or shows the error
 * image. imageContainer is the only handle to the pending request and is cleared whenever that
 * request ends, so cancelRequest acts only on a load still outstanding.
 */
package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Like NetworkImageView, but every load goes to the loader, even for the url already shown (the
 * Volley view skips that one), and the load in flight can be cancelled without touching the image
 * shown.
 */
public class AllowSameURLNetworkImageView extends ImageView {

    /**
     * Zero means no placeholder: loadImage then leaves whatever image is already shown.
     */
    private int defaultImageId;
    private int errorImageId;
    /**
     * Non-null only while a request is pending; cancelRequest and both listener callbacks set it
     * back to null.
     */
    private ImageLoader.ImageContainer imageContainer;
    /**
     * Set by each loadImage and never cleared, so a later direct setImageBitmap call on this view
     * is transformed too.
     */
    private NetworkImageLoader.Transformer[] transformers;

    public AllowSameURLNetworkImageView(Context context) {
        super(context);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int defaultImage) {
        defaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        errorImageId = errorImage;
    }

    /**
     * Cancels any earlier load, shows the default image and loads the url with the loader.
     */
    void loadImage(String url, NetworkImageLoader loader, NetworkImageLoader.Transformer... transformer) {
        // Must run before imageContainer is reassigned below, or the earlier request's handle
        // would be lost and that request could no longer be cancelled.
        cancelRequest();
        // Stored before loader.get, in case the loader answers at once from within that call and
        // setImageBitmap runs before get returns.
        this.transformers = transformer;
        if (defaultImageId != 0) {
            setImageResource(defaultImageId);
        }
        imageContainer = loader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate answer without a bitmap only says the request was queued. Once the
                // bitmap is here there is nothing left to cancel (a transformer may call cancel).
                if (response.getBitmap() != null) {
                    imageContainer = null;
                    setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                imageContainer = null;
                if (errorImageId != 0) {
                    setImageResource(errorImageId);
                }
            }
        });
    }

    public void cancelRequest() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
    }

    /**
     * Same as NetworkImageView: each transformer gets the original bitmap and the last result is
     * shown, or the plain bitmap if it is null.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // With no bitmap or no transformers this is plain ImageView behaviour, so null still
        // clears the image.
        if (bm == null || transformers == null) {
            super.setImageBitmap(bm);
            return;
        }

        Drawable drawable = null;
        // Each transformer gets a fresh BitmapDrawable of the original bitmap, not the previous
        // result, so with two transformers only the second one's drawable is used.
        for (NetworkImageLoader.Transformer trans : transformers) {
            drawable = trans.transform(new BitmapDrawable(getResources(), bm));
        }
        // Null when the last transformer returned null; a drawable from an earlier transformer is
        // dropped in that case.
        if (drawable != null) {
            super.setImageDrawable(drawable);
        } else {
            super.setImageBitmap(bm);
        }
    }
}
