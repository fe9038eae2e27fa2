/*
 * Callback that gets a result code, optional text and an optional value.
 */
package cn.m4399.operate.support.data;

import android.support.annotation.Nullable;

public interface DataListener<T> {
    void onFinished(int code, @Nullable String content, @Nullable T e);
}
