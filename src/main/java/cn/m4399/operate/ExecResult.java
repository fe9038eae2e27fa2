/*
 * Immutable value holding a result code, its timestamp and an optional message, all fixed at
 * construction.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * 执行结果，包含结果码、时间和描述。
 */
public class ExecResult {
    /**
     * 执行结果码
     */
    public final int code;

    /**
     * 结果时间戳
     */
    public final long timeMillis;

    /**
     * 可能的错误描述，可能是 {@code null}
     */
    public final String message;

    /**
     * Stores the values exactly as given, with no checks.
     */
    public ExecResult(int code, long timeMillis, @Nullable String message) {
        this.code = code;
        this.timeMillis = timeMillis;
        this.message = message;
    }
}
