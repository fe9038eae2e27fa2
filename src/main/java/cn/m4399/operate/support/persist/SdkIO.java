/*
 * A non-instantiable holder for a helper that closes any Closeable and swallows whatever exception
 * closing throws.
 */
package cn.m4399.operate.support.persist;

import java.io.Closeable;

/**
 * Stream helpers.
 */
public final class SdkIO {
    private SdkIO() {
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
