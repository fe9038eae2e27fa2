/*
 * Base for a value kept in memory for a set time. Subclasses store the loaded value and its load
 * time, and isExpired() tells them when to reload.
 */
package cn.m4399.operate.support.data;

/**
 * Make a data with lifetime.
 *
 * <p>
 * @param lifetimeMillis the lifetime in milliseconds.
 */
abstract class TimedData<T> {
    protected static final int DEFAULT_TIMEOUT = 30 * 1000;

    final long lifetimeMillis; // in milliseconds
    volatile T value; // store data in memory
    long loadedAtMillis; // the time at when value is loaded

    public TimedData(long lifetimeMillis) {
        this.lifetimeMillis = lifetimeMillis;
    }

    /**
     * Check if a value is expired.
     *
     * @return true if it is expired
     */
    protected boolean isExpired() {
        // A null value always counts as expired, which is why reset() forces the next get to
        // reload. For example, with a lifetime of 30,000 and a load 30,001 ms ago, the value is
        // expired.
        return (null == value)
                || (System.currentTimeMillis() - loadedAtMillis > lifetimeMillis);
    }

    /**
     * Reset a timed data to force to reload.
     */
    public void reset() {
        value = null;
    }

}
