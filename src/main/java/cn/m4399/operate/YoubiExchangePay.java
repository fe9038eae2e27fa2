/*
 * A pay flow that exchanges the recharge amount for game currency. checkCode refuses the order
 * when the recharge amount is below the order's pay money, and an order is valid when "ordernum"
 * is non-empty. Requests add "ac=exchange", and submit turns the response straight into a status
 * with no further step.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

/**
 * 兑换游戏币的充值流程
 */
class YoubiExchangePay extends OrderFlow {

    @Override
    protected AlResult<Void> checkCode(String code) {
        // 检验金额是否足够
        if (PayDispatch.getInstance().getRechargeAmount() < currentOrder().getPayMoney()) {
            // Equal amounts pass: 10 against 10 is allowed, while 9 against 10 returns code 3 with
            // the not-affordable message.
            return new AlResult<>(3,
                    false,
                    Res.string("m4399_ope_pay_impl_youbi_not_affordable"));
        }
        return AlResult.OK;
    }

    /**
     * 兑换游戏币。重写父类方法。
     * 服务器端响应参数 "ordernum" 不为空即为有效订单。
     */
    @Override
    protected boolean isValidOrder(JSONObject jsonResponse) {
        return new JSONLint()
                .notEmpty("ordernum")
                .on(jsonResponse);
    }

    /**
     * 兑换游戏币的额外请求参数 "ac=exchange".
     *
     * @return 额外参数
     */
    @Override
    protected Map<String, String> extraParams() {
        return new ChainedMap<String, String>()
                .chain("ac", "exchange");
    }

    /**
     * submit always uses the parser registered for "0", whatever the response contains.
     */
    @Override
    protected void submit(FragmentActivity activity, JSONObject rechargeResponse,
                          AlListener<PayStatus> listener) {
        // 直接解析兑换结果并回调
        listener.onFinished(toResult(PayStatusParsers.parserFor("0").parseStatus(rechargeResponse)));
    }

}
