/*
 * Cached value fetched through a callback. get() answers at once from memory while the value is
 * fresh. Otherwise it calls the subclass's load() and wraps the listener, so a non-null result is
 * stored with its time before it is passed on.
 */
package cn.m4399.operate.support.data;

import android.support.annotation.Nullable;

import cn.m4399.operate.support.ChainedMap;

import java.net.HttpURLConnection;

public abstract class TimedDataAsync<T> extends TimedData<T> {

    public TimedDataAsync(long lifetimeMillis) {
        super(lifetimeMillis);
    }

    /**
     * Load data.
     */
    protected abstract void load(ChainedMap<String, Object> params, final DataListener<T> listener);

    /**
     * Get data.
     */
    public void get(final DataListener<T> listener) {
        get(new ChainedMap<String, Object>(), listener);
    }

    /**
     * Get data, reloading it when expired.
     */
    public void get(ChainedMap<String, Object> params, final DataListener<T> listener) {
        if (isExpired()) {
            load(params, new DataListener<T>() {
                @Override
                public void onFinished(int code, @Nullable String content, @Nullable T e) {
                    // A null result leaves the cached value and its time unchanged, so the
                    // listener gets the old, possibly expired value, or null, together with the
                    // load's code.
                    if (null != e) {
                        value = e;
                        loadedAtMillis = System.currentTimeMillis();
                        listener.onFinished(code, content, value);
                    } else {
                        listener.onFinished(code, content, value);
                    }
                }
            });
        } else {
            listener.onFinished(HttpURLConnection.HTTP_OK, "ok", value);
        }
    }
}
