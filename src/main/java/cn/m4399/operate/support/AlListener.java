package cn.m4399.operate.support;

/**
 * Listens for the completion of an async task.
 *
 * @param <T> Type of T define the type of return value.
 */
public interface AlListener<T> {
    /**
     * Executed after the task was finished.
     *
     * @param result Result of task: success or failed, return value, error message.
     */
    void onFinished(AlResult<T> result);
}
