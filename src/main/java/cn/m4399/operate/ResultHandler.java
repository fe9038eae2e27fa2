/*
 * Callback contract that takes a finished result together with the callback meant to complete it.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public interface ResultHandler<T> {
    void onResult(@NonNull AlResult<T> result, @NonNull ResultCallback<T> callback);
}
