/*
 * Ties a result loader to a chain of handlers for one activity. start builds the chain and loads,
 * and every loaded result is handed to the chain's restart. execute must not run before start,
 * because presenter is null until then.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * A request task bound to an activity. Each result of the loader runs through the handler chain
 * from its first handler; a handler may call execute() again to retry.
 *
 * @param <T> Type of result
 */
public abstract class ActivityTask<T> {
    protected final Activity activity;
    private final ResultLoader<T> delegate;
    private ChainedListener<T> presenter;

    public ActivityTask(@NonNull Activity activity, @NonNull ResultLoader<T> delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    /**
     * The handlers that receive each result, in order.
     */
    @NonNull
    protected abstract ChainedListener<T> createPresenter();

    /**
     * Builds the chain once, so a retry reuses the same handlers (and their dialogs), then runs the
     * loader.
     */
    public void start() {
        presenter = createPresenter();
        execute();
    }

    /**
     * Each call loads anew with a new listener. Results of overlapping loads all go to the same
     * chain.
     */
    protected void execute() {
        delegate.load(new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> result) {
                presenter.restart(result);
            }
        });
    }
}
