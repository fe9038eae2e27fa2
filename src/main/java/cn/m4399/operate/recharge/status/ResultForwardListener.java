/*
 * Passes the code and message of a pay-tips fetch to the OpeResultListener held by the originating
 * PaymentQueryListener; the tips payload itself is not read.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.PayTipsManager;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

// 转发支付提示的查询结果
class ResultForwardListener implements AlListener<PayTipsManager.PayTipsModel> {

    final PaymentQueryListener outer;

    ResultForwardListener(PaymentQueryListener outer) {
        this.outer = outer;
    }

    @Override
    public void onFinished(AlResult<PayTipsManager.PayTipsModel> result) {
        this.outer.listener.onResult(result.code(), result.message());
    }
}
