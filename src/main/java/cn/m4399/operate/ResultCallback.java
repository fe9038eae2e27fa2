package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

/**
 * Result callback.
 *
 * @param <T> The data model type.
 */
public interface ResultCallback<T> {
    /**
     * Callers must not pass a null result.
     */
    void onResult(@NonNull AlResult<T> result);
}
