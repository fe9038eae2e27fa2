/*
 * Lets a plain callback sit in a handler chain: it passes each result to its delegate and ignores
 * the chain argument, so the chain goes no further unless the delegate continues it.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public class ResultListenerAdapter<T> implements ResultHandler<T> {
    private final ResultCallback<T> delegate;

    public ResultListenerAdapter(@NonNull ResultCallback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onResult(@NonNull AlResult<T> result, @NonNull ResultCallback<T> listener) {
        delegate.onResult(result);
    }
}
