/*
 * Wraps Volley's ImageLoader as a fluent builder: newInstance or defaultLoader picks a cache mode,
 * the setters record the url, placeholder ids, headers, transformers and listeners, and into hands
 * the url, this loader and the transformers to the view. The view then starts Volley's load, which
 * calls makeImageRequest to build a request that sends the extra headers and uses Volley's HTTP
 * cache only in disk or double mode, while the in-memory cache is fixed when the loader is
 * created. Volley's success and error results come back through onGetImageSuccess and
 * onGetImageError, which then notify the optional listeners. All builder settings live on the
 * loader instance, so a shared loader such as defaultLoader keeps them from one use to the next.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

public class NetworkImageLoader extends ImageLoader {
    /**
     * Cache modes: MemoryCache and DoubleCache get an LRU memory cache, while DiskCache and
     * DoubleCache turn on Volley's request cache; any other value, e.g. 7, gets the memory cache
     * but no request cache.
     */
    public final static int NoCache = 0;
    public final static int DiskCache = 1;
    public final static int MemoryCache = 2;
    public final static int DoubleCache = 3;

    /**
     * Shared loader created lazily by defaultLoader.
     */
    static NetworkImageLoader instance;

    /**
     * Zero means unset, and into then leaves the view's own placeholder alone.
     */
    private int defaultImageRes;
    private int errorImageRes;
    private String url;

    private int cacheMode;

    /**
     * Stays null until the first extraHeaders call.
     */
    private Map<String, String> extraHeaders;
    private Transformer[] transformers;

    private AlListener<Void> successListener;
    private AlListener<Void> errorListener;

    private NetworkImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Gets the default loader.
     *
     * @return the loader with memory cache.
     */
    public static NetworkImageLoader defaultLoader() {
        if (instance == null) {
            instance = newInstance(MemoryCache);
        }
        return instance;
    }

    /**
     * Creates a network image loader.
     *
     * @param cacheMode See {@code MemoryCache} etc.
     * @return Network loader to load image from network.
     */
    public static NetworkImageLoader newInstance(int cacheMode) {
        ImageCache cache;
        // NoCache and DiskCache get a cache that never holds bitmaps; every other mode value falls
        // through to the LRU memory cache.
        if (cacheMode == DiskCache || cacheMode == NoCache) {
            cache = new NoopImageCache();
        } else {
            cache = new MemoryCache();
        }
        // Takes whatever queue NetworkContext.init has set up at this moment.
        NetworkImageLoader loader = new NetworkImageLoader(NetworkContext.queue, cache);
        loader.cacheMode = cacheMode;
        return loader;
    }

    public NetworkImageLoader url(String url) {
        this.url = url;
        return this;
    }

    public NetworkImageLoader defaultImageResId(int id) {
        this.defaultImageRes = id;
        return this;
    }

    public NetworkImageLoader errorImageResId(int id) {
        this.errorImageRes = id;
        return this;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public NetworkImageLoader extraHeaders(String key, String value) {
        if (extraHeaders == null) {
            this.extraHeaders = new HashMap<>();
        }
        extraHeaders.put(key, value);
        return this;
    }

    /**
     * Treats the loaded Bitmap as a BitmapDrawable and transforms it to be a Drawable, which is
     * then set to the image view.
     */
    public NetworkImageLoader transformer(Transformer... transformers) {
        // The varargs array is stored as given and passed to the view by each into call.
        this.transformers = transformers;
        return this;
    }

    public interface Transformer {
        Drawable transform(BitmapDrawable bitmap);
    }

    public NetworkImageLoader setOnGetImageErrorListener(AlListener<Void> listener) {
        this.errorListener = listener;
        return this;
    }

    public NetworkImageLoader setOnGetImageSuccessListener(AlListener<Void> listener) {
        this.successListener = listener;
        return this;
    }

    @Override
    protected void onGetImageError(String cacheKey, VolleyError error) {
        // Volley's own handling runs first so waiting views get the error before the listener is
        // told.
        super.onGetImageError(cacheKey, error);
        if (errorListener != null) {
            errorListener.onFinished(AlResult.OK);
        }
    }

    @Override
    protected void onGetImageSuccess(String cacheKey, Bitmap response) {
        // The superclass stores the bitmap in the image cache and delivers it to waiting views
        // before the listener runs.
        super.onGetImageSuccess(cacheKey, response);
        if (successListener != null) {
            successListener.onFinished(AlResult.OK);
        }
    }

    /**
     * Assigns the formatted url to the image view.
     *
     * @param view The target view to show the image.
     */
    public void into(NetworkImageView view) {
        // A zero id is treated as unset, so the view keeps its current default image.
        if (defaultImageRes != 0) {
            view.setDefaultImageResId(defaultImageRes);
        }
        if (errorImageRes != 0) {
            view.setErrorImageResId(errorImageRes);
        }
        view.loadImage(url, this, transformers);
    }

    /**
     * Assigns the formatted url to the image view.
     *
     * @param view The target view to show the image.
     */
    public void into(AllowSameURLNetworkImageView view) {
        // Same placeholder handling as the other into overload, for the view type that allows
        // repeating the same url.
        if (defaultImageRes != 0) {
            view.setDefaultImageResId(defaultImageRes);
        }
        if (errorImageRes != 0) {
            view.setErrorImageResId(errorImageRes);
        }
        view.loadImage(url, this, transformers);
    }

    /**
     * Builds the image request carrying the extra headers.
     */
    @Override
    protected com.android.volley.Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth,
                                               int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // Routes Volley's callbacks back into this loader's overridden hooks, keyed by cacheKey,
        // so the listeners above fire.
        com.android.volley.Response.Listener<Bitmap> listener = new com.android.volley.Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        };

        // Decodes at ARGB_8888, four bytes per pixel, which is what MemoryCache.sizeOf counts
        // against its budget.
        com.android.volley.Request<Bitmap> request =
                new ImageRequest(requestUrl, listener, maxWidth, maxHeight,
                        scaleType, Bitmap.Config.ARGB_8888, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Reads extraHeaders when Volley asks for headers and returns a copy, so
                        // the request cannot alter the loader's map.
                        return extraHeaders != null ? new HashMap<>(extraHeaders) : new HashMap<String, String>();
                    }
                };
        // Example: DoubleCache (3) gives true, while MemoryCache (2) gives false, leaving only the
        // in-memory cache.
        request.setShouldCache(cacheMode == DiskCache || cacheMode == DoubleCache);
        return request;
    }

    // The image cache type used by this loader.
    public interface ImageCache extends ImageLoader.ImageCache {
    }

    // The empty implement.
    static class NoopImageCache implements NetworkImageLoader.ImageCache {

        /**
         * Always misses, so every load goes to the request queue.
         */
        @Override
        public Bitmap getBitmap(String key) {
            return null;
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
        }
    }

    // Default memory image cache.
    public static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {
        /**
         * Budget of 8 MiB, measured in bytes through sizeOf rather than in entry count.
         */
        private static final int CACHE_SIZE = 8 * 1024 * 1024;

        public MemoryCache() {
            super(CACHE_SIZE);
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Example: a 100x100 ARGB_8888 bitmap usually has 400 row bytes, giving 40,000 bytes,
            // so about 209 such bitmaps fit before the least recently used one is evicted.
            return value.getRowBytes() * value.getHeight();
        }
    }
}
