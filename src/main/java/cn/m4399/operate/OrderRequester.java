/*
 * Sends a payment order to the pay endpoint. buildPayParams starts from the provider's uid
 * parameters and adds user, order and config fields, plus a signature from createPaySign.
 * submitPay posts these with the pay logger and hands the JSON result to the listener. The
 * signature covers the same fixed pay type, "77", that is sent as pay_type.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The order request.
 */
class OrderRequester {
    private static final String PAY_INDEX_URL = "https://m.gameapi.example/openapiv2/pay-index.html";

    static Map<String, String> buildPayParams(Order order) {
        SdkProvider provider = SdkProvider.getInstance();
        UserModel user = provider.getUser();

        ConfigModel config = provider.getConfig();
        Map<String, String> payParams = provider.getUidParams();

        payParams.put("state", user.state);
        payParams.put("mark", order.mark());

        payParams.put("pay_type", "77");
        payParams.put("token", user.accessToken);

        // 设置支付商品名
        if (order.hasCommodity()) {
            // subject is left out entirely when the order has no commodity.
            payParams.put("subject", order.commodity());
        }
        payParams.put("pay_money", String.valueOf(order.money()));
        // "1" when the order allows excess payment, otherwise "0".
        payParams.put("jelock", order.supportExcess() ? "1" : "0");
        payParams.put("sdk_sign", createPaySign(user, order, PayDispatch.getInstance().getPayConfig().caid));
        payParams.put("rtnType", "info");
        payParams.put("server", user.server);
        payParams.put("body", config.basic.body);

        return payParams;
    }

    private static String createPaySign(UserModel user, Order order, String caid) {
        // If encoding fails, the raw name is kept and signing still goes ahead.
        String nickname = user.name;
        try {
            nickname = URLEncoder.encode(nickname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder plain = new StringBuilder();

        // The order of fields is caid, "77", money, mark, uid, encoded nickname, token. Changing
        // this order or any value changes the signature.
        plain.append(caid).append("77")
                .append(order.money())
                .append(order.mark()).append(user.uid)
                .append(nickname).append(user.accessToken);

        // Keeps the 16 characters at indexes 8 through 23 of the digest text.
        return Sign.md5(Encode.base64(plain)).substring(8, 24);
    }

    void submitPay(final Order order, final AlListener<JSONModel> listener) {
        Request.post().api(PAY_INDEX_URL).loggable(PayDispatch.LOGGER)
                .body(buildPayParams(order))
                .execute(JSONModel.class, listener);
    }
}
