/*
 * Polls for a result: it runs a Callable supplied by a subclass on a background executor and
 * checks it on the main thread two seconds later. A result with code 0 or 3 is delivered to the
 * callback once. Anything else starts another round: a null result, an exception or an unfinished
 * task. Each round takes MAX_RETRY from a quota of INITIAL_QUOTA, so at most three rounds run;
 * after that the last result, or buildFinalResult, is delivered.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class InquiryTask {

    protected static final int MAX_RETRY = 2;
    protected static final AlResult<Void> PROCESSING_RESULT = new AlResult<Void>(
            2, true,
            Res.string("m4399_ope_pay_status_processing_details"));
    /**
     * With MAX_RETRY 2 this gives three rounds: the quota goes 6 → 4 → 2 → 0, and the fourth call
     * reports instead of polling.
     */
    private static final int INITIAL_QUOTA = 6;
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final AtomicInteger remainingQuota;
    protected String inquiryUrl;
    private AlListener<Void> callback;
    /**
     * Result of the most recent completed round; it stays null if every round timed out.
     */
    private AlResult<Void> lastResult;

    public InquiryTask(AlListener<Void> callback) {
        this.remainingQuota = new AtomicInteger(INITIAL_QUOTA);
        this.callback = callback;
    }

    protected abstract Callable<AlResult<Void>> createInquiryTask();

    protected abstract AlResult<Void> buildFinalResult();

    public void inquire() {
        final Callable<AlResult<Void>> inquiryTask = createInquiryTask();
        final FutureTask<AlResult<Void>> task = new FutureTask<>(inquiryTask);
        // Check the remaining quota.
        if (remainingQuota.get() > 0) {
            remainingQuota.addAndGet(-MAX_RETRY);
            // Inquire repeatedly until the task finished or the quota runs out.
            AlContext.executor().execute(task);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlResult<Void> result;
                    // Checked exactly 2000 ms after submission, on the main thread.
                    if (task.isDone()) {
                        // A missing or failed result counts as still processing.
                        try {
                            result = task.get();
                            if (result == null) {
                                result = PROCESSING_RESULT;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = PROCESSING_RESULT;
                        }
                        lastResult = result;
                        if (isFinished(result)) {
                            callback.onFinished(result);
                            // reset the callback.
                            callback = new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {

                                }
                            };
                        } else {
                            // Not finished yet, continue inquiry.
                            inquire();
                        }
                    } else {
                        // Interrupts the still-running Callable; lastResult keeps the value of the
                        // previous completed round.
                        task.cancel(true);
                        // The task timeout, try again.
                        inquire();
                    }
                }
            }, 2000);
        } else {
            // With no completed round, the caller gets the processing result; a network error
            // becomes a code 2 no-connection result; otherwise the subclass builds the final
            // answer.
            if (lastResult == null) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                lastResult = new AlResult<>(
                        2, true,
                        Res.string("m4399_network_error_no_connection"));
            } else {
                lastResult = buildFinalResult();
            }
            // Timeout! Return the last result to user.
            callback.onFinished(lastResult);
        }
    }

    /**
     * Codes 0 and 3 end polling; PROCESSING_RESULT's code 2, like any other code, keeps it going.
     */
    protected boolean isFinished(AlResult<Void> result) {
        int code = result.code();
        return code == 0
                || code == 3;
    }

    @NonNull
    @Override
    public String toString() {
        return "Inquiry{"
                + "mInquiryUrl='"
                + inquiryUrl
                + '\''
                + ", mTimeout="
                + remainingQuota
                + '}';
    }
}
