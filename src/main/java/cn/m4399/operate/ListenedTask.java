/*
 * Runs an ActivityTask whose results pass through a chain of two handlers: an
 * AlResultHandlerNetworkErrorRetry, whose action calls execute() again, then an adapter that
 * forwards the result to the listener given at construction.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class ListenedTask<T> extends ActivityTask<T> {
    private final AlListener<T> listener;

    public ListenedTask(@NonNull Activity activity,
                 @NonNull ResultLoader<T> delegate,
                 @NonNull AlListener<T> listener) {
        super(activity, delegate);
        this.listener = listener;
    }

    @Override
    @NonNull
    protected ChainedListener<T> createPresenter() {
        // The retry handler is added ahead of the finish handler; both factory methods are
        // protected, so a subclass can replace either one.
        return new ChainedListener.Builder<T>()
                .addListener(createRetryHandler())
                .addListener(createFinishHandler())
                .build();
    }

    @NonNull
    protected ResultHandler<T> createRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(this.activity, new ActionCallback() {
            @Override
            public void onAction() {
                execute();
            }
        });
    }

    @NonNull
    protected ResultHandler<T> createFinishHandler() {
        return new ResultListenerAdapter<>(new ResultCallback<T>() {
            @Override
            public void onResult(@NonNull AlResult<T> result) {
                listener.onFinished(result);
            }
        });
    }
}
