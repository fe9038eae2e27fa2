/*
 * An ActivityTask whose presenter is a chain of three result handlers: network-error retry,
 * failure retry and a finish handler that forwards the result to the outer listener. Both retry
 * handlers re-run the task by calling execute(). Each handler comes from a protected factory, so a
 * subclass can replace one stage.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry;
import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Result listener with auto-retry feature.
 * <p>
 * Automatically retry the task for some errors in processing the result, see
 * {@link cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry} and
 * {@link cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerFailureRetry} for details.
 *
 * @param <T> Type of result for outside task.
 */
public class RetryingResultListener<T> extends ActivityTask<T> {
    private final AlListener<T> listener;

    public RetryingResultListener(@NonNull Activity activity, @NonNull ResultLoader<T> task, @NonNull AlListener<T> listener) {
        super(activity, task);
        this.listener = listener;
    }

    @NonNull
    @Override
    protected ChainedListener<T> createPresenter() {
        // Handlers are added in this order, with the finish handler last, so the outer listener is
        // the final entry.
        return new ChainedListener.Builder<T>()
                .addListener(createNetworkRetryHandler())
                .addListener(createFailureRetryHandler())
                .addListener(createFinishHandler())
                .build();
    }

    @NonNull
    protected ResultHandler<T> createNetworkRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity, new ActionCallback() {
            @Override
            public void onAction() {
                // Re-runs the same task through execute().
                execute();
            }
        });
    }

    @NonNull
    protected ResultHandler<T> createFailureRetryHandler() {
        return new AlResultHandlerFailureRetry<>(activity, new ActionCallback() {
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
                // This is the only place the outer listener is called.
                listener.onFinished(result);
            }
        });
    }
}
