/*
 * Runs a batch of requests and calls one callback after all of them have finished. add queues a
 * request with its response class and listener. execute starts every queued task with one shared
 * Counter. Each task passes its result to its own listener first and then counts down. The
 * callback fires when the count reaches zero, or at once when nothing was queued.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AsyncRequestExecutor {
    List<RequestTask<?>> tasks = new ArrayList<>();
    Counter counter;

    public <T extends ResponseModel> AsyncRequestExecutor add(Request request, Class<T> model,
                                                              AlListener<T> listener) {
        tasks.add(new RequestTask<>(request, model, listener));
        return this;
    }

    public void execute(final Callable<Boolean> callback) {
        // With no tasks queued, countDown is never called, so the callback is run here directly.
        final int count = tasks.size();
        if (count == 0) {
            try {
                callback.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // One Counter is made per execute call, sized to the number of queued tasks and shared by
        // all of them.
        final Counter counter = new Counter(count, callback);
        for (int each = 0; each < count; ++each) {
            tasks.get(each).start(counter);
        }
    }

    /**
     * A simple task to execute a single request, posting its result to the listener
     * and then counting it down on the shared counter.
     *
     * @param <T> the type of the response model.
     */
    private static class RequestTask<T extends ResponseModel> {
        Request request;
        Class<T> responseClass;
        AlListener<T> listener;

        public RequestTask(
                Request request, Class<T> clz, AlListener<T> callback) {
            this.request = request;
            this.responseClass = clz;
            this.listener = callback;
        }

        public void start(final Counter counter) {
            request.execute(responseClass, new AlListener<T>() {
                @Override
                public void onFinished(AlResult<T> result) {
                    // The task's own listener sees the result before the counter is updated, so
                    // every listener has been called by the time the batch callback runs.
                    listener.onFinished(result);
                    counter.countDown(result.success());
                }
            });
        }
    }

    /**
     * Tracks how many tasks remain and how many reported failure. With three tasks where the
     * second fails, remaining goes 2, 1, 0, and failures is 1 when the callback runs on the third
     * countDown.
     */
    public static class Counter {
        int remaining;
        int failures;
        final Callable<Boolean> callback;

        public Counter(int remaining, Callable<Boolean> callback) {
            this.remaining = remaining;
            this.callback = callback;
        }

        void countDown(boolean success) {
            --remaining;
            if (!success) {
                ++failures;
            }
            // The callback runs only when remaining drops to exactly zero; its Boolean result is
            // ignored and any exception is printed.
            if (remaining == 0) {
                try {
                    callback.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
