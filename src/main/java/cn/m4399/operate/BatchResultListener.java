/*
 * Counts down the part results and calls onResult once, when the count reaches zero.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Collects the results of a fixed number of parts and reports once, after the last part: code 0
 * when every part succeeded, otherwise the code and message of the first part that failed.
 */
abstract class BatchResultListener implements OpeResultListener {
    private int remaining;
    private AlResult<?> failure;

    BatchResultListener(int parts) {
        this.remaining = parts;
    }

    /**
     * Synchronized so that parts finishing on different threads count down one at a time. With 3
     * parts where the second fails with code 5, the third call reports 5 with the second part's
     * message. If all parts succeed, the message is the last part's.
     */
    synchronized void onPartResult(AlResult<?> result) {
        if (failure == null && !result.success()) {
            failure = result;
        }
        if (--remaining == 0) {
            if (failure == null) {
                onResult(0, result.message());
            } else {
                onResult(failure.code(), failure.message());
            }
        }
    }
}
