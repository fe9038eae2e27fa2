package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * Interface definition for a callback with a result code and its description.
 */
public interface OpeResultListener {
    /**
     * Called when the operation is finished.
     *
     * @param code The result code, 0 for success.
     * @param msg  The associated hint message of the result.
     */
    void onResult(int code, @Nullable String msg);
}
