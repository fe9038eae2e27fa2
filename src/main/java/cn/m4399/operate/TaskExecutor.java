/*
 * Runs MainThreadTasks on a fixed thread pool of the given size; each task calls runTask on a pool
 * thread.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private final ExecutorService executor;

    public TaskExecutor(int maxConcurrentTasks) {
        this.executor = Executors.newFixedThreadPool(maxConcurrentTasks);
    }

    public <T> void execute(@NonNull final MainThreadTask<T> task, @NonNull final ProgressCallback<T> callback) {
        // After shutdown, execute drops the task silently, and its callback is never called.
        if (!executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.runTask(callback);
                }
            });
        }
    }

    public void shutdown() {
        executor.shutdown();
    }
}
