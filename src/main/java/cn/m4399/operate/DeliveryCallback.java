/*
 * Runs when a channel's submit reports back: it reports the result to the caller's listener
 * through the flow, then records and delivers the order held by the step.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

final class DeliveryCallback implements AlListener<PayStatus> {
    final OrderResultCallback resultCallback;

    DeliveryCallback(OrderResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onFinished(AlResult<PayStatus> result) {
        resultCallback.step.flow.finish(result, resultCallback.step.listener);
        resultCallback.step.flow.deliverOrder(resultCallback.step.order);
    }
}
