package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;

/**
 * Factory for activity-bound request tasks. It offers a plain variant and a retrying variant.
 */
public class ViewFactory {

    /**
     * Create a normal request task and return a {@link ListenedTask}.
     *
     * @param <T>      Type of result
     * @param activity Running activity
     * @param loader   Time-costly request task
     * @param callback Callback to get the result
     * @return A {@link ListenedTask}
     */
    public static @NonNull
    <T> ActivityTask<T> create(@NonNull Activity activity,
                               @NonNull ResultLoader<T> loader,
                               @NonNull AlListener<T> callback) {
        // Plain listened task bound to the activity.
        return new ListenedTask<>(activity, loader, callback);
    }

    /**
     * Create a request task and return a {@link RetryingResultListener}.
     *
     * @param <T>      Type of result
     * @param activity Running activity
     * @param loader   Time-costly request task
     * @param callback Callback to get the result
     * @return A {@link RetryingResultListener}
     */
    public static @NonNull
    <T> ActivityTask<T> createAlt(@NonNull Activity activity,
                                  @NonNull ResultLoader<T> loader,
                                  @NonNull AlListener<T> callback) {
        // Retrying task bound to the activity. It has the same parameters as create, so callers
        // can switch between the two without changing anything else.
        return new RetryingResultListener<>(activity, loader, callback);
    }
}
