/*
 * Base for work that runs on a worker thread and reports to a ProgressCallback on the main thread.
 * runTask runs doInBackground synchronously on the calling thread. Through one main-looper Handler
 * it posts onStart with progress 0, then intermediate progress, then progress 1 with onSuccess, or
 * onError, so the callbacks arrive in that order.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * 异步任务基类，子类实现 {@link #doInBackground}
 */
public abstract class MainThreadTask<T> {

    protected interface ProgressListener {

        void onProgress(float progress);
    }

    @NonNull
    protected abstract T doInBackground(@NonNull ProgressListener listener);

    final void runTask(@NonNull final ProgressCallback<T> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onProgress(0f);
            }
        });

        try {
            final T result = doInBackground(new ProgressDispatcher(this, callback));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(1f);
                    callback.onSuccess(result);
                }
            });
        } catch (final Throwable error) {
            // Any Throwable, Errors included, is routed to onError on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Bound to the main looper, so it can be created on any thread and always runs the posted
     * callbacks on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public void submitTo(@NonNull TaskExecutor executor, @NonNull ProgressCallback<T> callback) {
        executor.execute(this, callback);
    }
}
