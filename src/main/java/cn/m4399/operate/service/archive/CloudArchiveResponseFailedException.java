/*
 * Checked exception for archive requests that the server answered with a failure; it keeps that
 * answer's code next to the message. toString renders code 7 with message "bad" as the fully
 * qualified class name followed by ": 7: bad".
 */
package cn.m4399.operate.service.archive;

import android.support.annotation.NonNull;

/**
 * 云存档响应失败异常
 */
public class CloudArchiveResponseFailedException extends Exception {
    private final int mCode;

    public CloudArchiveResponseFailedException(int code, @NonNull String message) {
        super(message);
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    @Override
    @NonNull
    public String toString() {
        return getClass().getName() + ": " + code() + ": " + getLocalizedMessage();
    }
}
