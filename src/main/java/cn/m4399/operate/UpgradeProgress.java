package cn.m4399.operate;

/**
 * Listens to the progress and the result of an upgrade task: check, download or install.
 *
 * @param <T> The type of the data delivered with the result.
 */
public abstract class UpgradeProgress<T> {

    /**
     * Called when the task is started.
     */
    public void onStart() {
    }

    /**
     * Called while the task is running: for a download, progress[0] is the size done and
     * progress[1] the total size; for an install, progress[0] is the current step.
     *
     * @param progress Progress values of the task.
     */
    public void onProgress(long... progress) {
    }

    /**
     * Called when the task is finished.
     *
     * @param code    The result code.
     * @param message The associated hint message of the result.
     * @param data    The data of the result.
     */
    public abstract void onFinished(int code, String message, T data);
}
