/*
 * Passes one result along an ordered list of handlers, one handler at a time. Each handler
 * receives the chain itself and continues it by calling onResult, which advances a shared position
 * and hands the result to the next handler. The position is guarded by synchronization, and
 * restart sets it back so the chain runs again from the first handler.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

public class ChainedListener<T> implements ResultCallback<T> {
    private final List<ResultHandler<T>> listeners;
    private int index;

    public ChainedListener(@NonNull List<ResultHandler<T>> listeners) {
        this.listeners = listeners;
    }

    @Override
    public synchronized void onResult(@NonNull AlResult<T> result) {
        // Once every handler has run, further calls do nothing.
        if (listeners.size() > index) {
            listeners.get(index++).onResult(result, this);
        }
    }

    public synchronized void restart(@NonNull AlResult<T> result) {
        index = 0;
        onResult(result);
    }

    public static class Builder<T> {
        private final List<ResultHandler<T>> listeners = new ArrayList<>();

        @NonNull
        public Builder<T> addListener(@NonNull ResultHandler<T> listener) {
            listeners.add(listener);
            return this;
        }

        @NonNull
        public ChainedListener<T> build() {
            // Hands the chain a copy of the list, so listeners added to the builder afterwards do
            // not reach chains already built.
            return new ChainedListener<>(new ArrayList<>(listeners));
        }
    }
}
