/*
 * Offers three ways to report a recharge outcome to an OpeResultListener: pass it straight to
 * PayDispatch.deliverResult, query the order's status first, or fetch pay tips and forward their
 * code and message. ProcessingStatusChecker picks a query task by channel. It passes itself to
 * PaymentQueryListener so that a code 0 answer can fall back to the direct path.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.InquiryTask;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.OrderPayQuery;
import cn.m4399.operate.PayStatusParsers;
import cn.m4399.operate.PayStatusTask;
import cn.m4399.operate.PayTipsManager;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

// 充值结果的几种处理方式
public class RechargeStatusHelper {
    /**
     * Captured once when the class loads; every handler here and PaymentQueryListener share this
     * instance.
     */
    static final PayDispatch operateCore = PayDispatch.getInstance();

    /**
     * 直接把充值结果交给核心处理。
     */
    static class DirectResultHandler {

        /**
         * @param listener 异步运行结果监听器
         */
        public void handle(OpeResultListener listener) {
            operateCore.deliverResult(listener);
        }
    }

    /**
     * 先按支付渠道查询订单状态，再决定如何回调。
     */
    static class ProcessingStatusChecker extends DirectResultHandler {

        /**
         * @param listener 异步运行结果监听器
         */
        @Override
        public void handle(final OpeResultListener listener) {
            final OrderModel current = PayDispatch.getInstance().getRechargeOrder();
            String channel = current.getChannelId();
            InquiryTask network;
            // Channel "55" is queried by pay id; every other channel uses the inquiry URL from the
            // recharge status and a parser chosen for that channel.
            if ("55".equals(channel)) {
                network = new PayStatusTask(current.getPayId(),
                        new PaymentQueryListener(this, listener));
            } else {
                network = new OrderPayQuery(PayDispatch.getInstance().getRechargeStatus().getInquiryUrl(), PayStatusParsers.parserFor(channel),
                        new PaymentQueryListener(this, listener));
            }
            network.inquire();
        }

        // 走父类的直接处理
        void handleDirect(OpeResultListener listener) {
            // Calling handle here would dispatch to this subclass's override and start another
            // query, so super is named explicitly to reach deliverResult.
            super.handle(listener);
        }
    }

    /**
     * 拉取支付提示，并把结果回传。
     */
    static class StatusQuerier {

        public void handle(final OpeResultListener listener) {
            operateCore.getPayExecutor().fetch(new AlListener<PayTipsManager.PayTipsModel>() {
                @Override
                public void onFinished(AlResult<PayTipsManager.PayTipsModel> result) {
                    listener.onResult(result.code(), result.message());
                }
            });
        }
    }
}
