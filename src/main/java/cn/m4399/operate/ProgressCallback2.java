/*
 * Callback for a task: start, float progress, then a final result.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

public interface ProgressCallback2 {

    void onStart();

    void onProgress(float progress);

    void onResult(boolean result, @Nullable String msg);
}
