package cn.m4399.operate.support;

/**
 * Listens the async task executing progress and completion.
 *
 * @param <R> Type of R define the type of return value.
 */
public class AlProgress<R> {

    /**
     * Executed if the task was started.
     */
    public void onStart() {
    }

    /**
     * Executes after the task has been processed.
     *
     * @param progress Progress values of the task.
     */
    public void onProgress(long... progress) {
    }

    /**
     * Executed after the task was finished.
     *
     * @param result Result of task: success or failed, return value, error message.
     */
    public void onFinished(AlResult<R> result) {
    }
}
