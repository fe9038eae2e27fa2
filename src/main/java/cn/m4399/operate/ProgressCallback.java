/*
 * Callback for a task that reports its start, its progress as a float, and either a non-null
 * success result or a non-null error.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

// 进度回调
public interface ProgressCallback<T> {
    void onStart();

    void onProgress(float progress);

    void onSuccess(@NonNull T result);

    void onError(@NonNull Throwable e);
}
