package cn.m4399.operate;

/**
 * Interface definition for a callback to be invoked when the SDK initialization finishes.
 */
public interface OpeInitedListener {
    /**
     * Called when the initialization is finished.
     */
    void onInitFinished();
}
