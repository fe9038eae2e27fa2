/*
 * Receives the result of the remote payment query started by ProcessingStatusChecker and routes
 * the outcome to the caller's OpeResultListener. Unless the dispatch state is broken, the result
 * code and message are first written into the shared recharge status. Code 0 then goes back
 * through the checker's direct handling. Codes other than 0 and 2 trigger a pay-tips fetch, and
 * ResultForwardListener forwards that fetch's result.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

// 处理支付查询结果
class PaymentQueryListener implements AlListener<Void> {

    // 当前处理链对象
    final RechargeStatusHelper.ProcessingStatusChecker checker;
    // 充值结果异步监听器
    final OpeResultListener listener;

    PaymentQueryListener(RechargeStatusHelper.ProcessingStatusChecker checker, OpeResultListener listener) {
        this.checker = checker;
        this.listener = listener;
    }

    /**
     * 异步远程支付查询结果回调
     *
     * <p>
     * 结果码为 0 时直接处理结果；为 2 时回调处理中；其他情况再拉取一次状态提示。
     * </p>
     */
    @Override
    public void onFinished(AlResult<Void> result) {
        PayDispatch.LOGGER.v("///////*******: {0}", result);
        int internalStatusCode = result.code();
        if (!RechargeStatusHelper.operateCore.isStateBroken()) {
            // Storing before branching means every path, including the tips fetch, leaves the
            // status showing this query's code and message; for example, code 5 is stored and then
            // the fetch starts.
            RechargeStatusHelper.operateCore.getRechargeStatus().setCode(internalStatusCode).setDetails(result.message());

            if (internalStatusCode == 0) {
                checker.handleDirect(listener);
            } else if (internalStatusCode == 2) {
                // 处理中
                listener.onResult(2, "processing");
            } else {
                RechargeStatusHelper.operateCore.getPayExecutor().fetch(new ResultForwardListener(this));
            }
        } else {
            String error = Res.getString(Res.string("m4399_error_broken_state"));
            listener.onResult(3, error);
        }
    }

}
