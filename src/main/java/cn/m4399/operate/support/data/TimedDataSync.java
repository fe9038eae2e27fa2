/*
 * Cached value loaded on the calling thread. get() reloads only when the value is expired, while
 * syncAndGet() always reloads; both keep the old value when load() returns null.
 */
package cn.m4399.operate.support.data;

public abstract class TimedDataSync<T> extends TimedData<T> {
    public TimedDataSync(long lifetimeMillis) {
        super(lifetimeMillis);
    }

    protected abstract T load();

    /**
     * Get data.
     *
     * @return data
     */
    public T get() {
        if (isExpired()) {
            T data = load();
            if (null != data) {
                value = data;
                loadedAtMillis = System.currentTimeMillis();
            }
        }
        return value;
    }

    /**
     * Sync fresh data and return.
     *
     * @return data
     */
    public T syncAndGet() {
        // Loads whether or not the value has expired; if load() returns null, the old cached value
        // is still returned.
        T fresh = load();
        if (null != fresh) {
            value = fresh;
            loadedAtMillis = System.currentTimeMillis();
        }
        return value;
    }

}
