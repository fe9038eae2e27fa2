/*
 * Polls the inquiry URL for an order's pay status as an InquiryTask. Each poll is a StatusCall
 * whose reply statusSource parses. Once polling ends, the final answer is read from statusSource.
 * The listener is handed to InquiryTask.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 问询订单的处理状态
 *
 * @see PayStatus3
 */
public class OrderPayQuery extends InquiryTask {
    private final PayStatus3 statusSource;

    /**
     * One status poll; a transport failure returns 188 and an unparsable body 185, both
     * unsuccessful.
     */
    private class StatusCall implements Callable<AlResult<Void>> {
        private final Request request;

        StatusCall() {
            // Built once per task and reused for each call().
            request = Request.get().api(inquiryUrl).loggable(PayDispatch.LOGGER);
        }

        @Override
        public AlResult<Void> call() {
            Response response = request.execute();
            // Both failure paths return the same processing-details message, so they can be told
            // apart only by code.
            if (response.code() != 0) {
                return new AlResult<>(188, false,
                        Res.string("m4399_ope_pay_status_processing_details"));
            }

            JSONObject json = response.json();
            // For a parsed body, success or failure is decided entirely by
            // statusSource.parseStatus.
            return json != null ? statusSource.parseStatus(json) :
                    new AlResult<>(185, false,
                            Res.string("m4399_ope_pay_status_processing_details"));
        }
    }

    public OrderPayQuery(String inquiryUrl, PayStatus3 statusSource, AlListener<Void> listener) {
        super(listener);

        // inquiryUrl must be set before createInquiryTask is called, because StatusCall reads it
        // in its constructor.
        this.inquiryUrl = inquiryUrl;
        this.statusSource = statusSource;

        // Logs the new task at verbose level through the pay logger.
        PayDispatch.LOGGER.v("======> {0}", toString());
    }

    /**
     * Returns the remaining quota counter, not a count of attempts made.
     */
    int currentAttempt() {
        return remainingQuota.get();
    }

    @Override
    protected Callable<AlResult<Void>> createInquiryTask() {
        return new StatusCall();
    }

    /**
     * Once polling stops, the final answer comes from statusSource rather than the last poll.
     */
    @Override
    protected AlResult<Void> buildFinalResult() {
        return statusSource.queryStatus();
    }
}
