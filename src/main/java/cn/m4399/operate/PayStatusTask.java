/*
 * Polls a payment status endpoint for one order through the InquiryTask base. The constructor
 * builds the query URL, createInquiryTask supplies the callable that runs one request, and
 * isFinished and buildFinalResult decide when polling stops and what is reported. Each poll maps
 * the plain-text body to a result, and a pending or unrecognised body yields the shared processing
 * result. A cancel, code 1, always ends polling; other results end it only when the base decides
 * so.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.util.concurrent.Callable;

/**
 * 追踪支付的结果
 */
public class PayStatusTask extends InquiryTask {
    private static final String PAY_STATUS_URL = "https://cz.example/v3/netpay/ministat?porder=";

    public PayStatusTask(String orderNo, AlListener<Void> listener) {
        super(listener);

        // The order number is appended as given, so it must already be fit for a query string.
        inquiryUrl = PAY_STATUS_URL + orderNo;

        PayDispatch.LOGGER.v("======> {0}", toString());
    }

    @Override
    protected boolean isFinished(AlResult<Void> result) {
        // Adds the cancelled result, code 1, as a stop condition.
        return super.isFinished(result) || result.code() == 1;
    }

    @Override
    protected Callable<AlResult<Void>> createInquiryTask() {
        return new StatusCallable();
    }

    /**
     * Returns the same processing result that a pending poll gives, not a failure.
     */
    @Override
    protected AlResult<Void> buildFinalResult() {
        return InquiryTask.PROCESSING_RESULT;
    }

    private class StatusCallable implements Callable<AlResult<Void>> {
        private static final String STATUS_PENDING = "0";
        private static final String STATUS_SUCCESS = "1";
        private static final String STATUS_CANCELLED = "3";

        private final Request request;

        /**
         * The request is built once per callable, from the inquiryUrl set in the constructor.
         */
        StatusCallable() {
            request = Request.get().api(inquiryUrl);
        }

        @Override
        public AlResult<Void> call() {
            Response response = request.execute();
            PayDispatch.LOGGER.v("---------: {0}, {1}", response, response.content());
            // A non-zero response code becomes a code 188 result with the processing message,
            // which isFinished here does not treat as cancel.
            return response.code() == 0 ? parseStatus(response)
                    : new AlResult<>(188, false, Res.string("m4399_ope_pay_status_processing_details"));
        }

        private AlResult<Void> parseStatus(@NonNull Response response) {
            final String status = response.content();
            final AlResult<Void> result;
            // Compares the whole body, so any whitespace or wrapper around the digit falls through
            // to the final branch.
            if (STATUS_PENDING.equals(status)) {
                result = PROCESSING_RESULT;
            } else if (STATUS_SUCCESS.equals(status)) {
                result = new AlResult<>(0, true, Res.string("m4399_ope_pay_status_success_details"));
            } else if (STATUS_CANCELLED.equals(status)) {
                result = new AlResult<>(1, false, Res.string("m4399_ope_pay_status_cancelled_details"));
            } else {
                result = PROCESSING_RESULT;
            }
            return result;
        }
    }
}
