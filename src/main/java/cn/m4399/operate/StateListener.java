package cn.m4399.operate;

/**
 * Listener to listen to state changes.
 */
public interface StateListener {
    /**
     * @param flag the feature which is changed.
     * @param val  Whether the feature is enabled or not.
     */
    void onStateChanged(String flag, boolean val);
}
