/*
 * Loads payment configuration in two chained requests: fetchConf posts the uid params with
 * func=pay and parses a PayConfig, then requestPayConfig posts that config's gameUnion and the SDK
 * version and parses the channel list into it. A failure at either step is passed straight to the
 * listener. Only when both succeed is the config stored in payConfig and delivered as OK.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

public class PayConfigLoader {
    private final static String CONF_URL = "https://m.gameapi.example/openapiv2/conf.html";
    /**
     * Built once at class load from PayNotifyConfig.payNotifyUrl plus the ac=payconfig query.
     */
    private final static String PAY_CONFIG_URL = PayNotifyConfig.payNotifyUrl + "?ac=payconfig";

    /**
     * Set only after both requests succeed; it keeps its earlier value on any failure.
     */
    public PayConfig payConfig;

    private void requestPayConfig(final PayConfig config, final AlListener<PayConfig> listener) {
        AlListener<PayConfigModel> callback = new AlListener<PayConfigModel>() {
            @Override
            public void onFinished(AlResult<PayConfigModel> result) {
                if (result.success()) {
                    config.setChannels(result.data());
                    payConfig = config;
                    listener.onFinished(new AlResult<>(AlResult.OK, config));
                } else {
                    // Rewraps the failure for the PayConfig listener, so the caller sees the
                    // second request's error.
                    listener.onFinished(new AlResult<PayConfig>(result));
                }
            }
        };

        Request.post()
                .api(PAY_CONFIG_URL)
                .loggable(PayDispatch.LOGGER)
                .body("game_union", config.gameUnion)
                .body("sdk_version", SdkProvider.getVersionName())
                .execute(PayConfigModel.class, callback);
    }

    public void load(AlListener<PayConfig> listener) {
        fetchConf(listener);
    }

    void fetchConf(final AlListener<PayConfig> listener) {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("func", "pay");
        AlListener<PayConfig> requestCallback = new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    PayConfig config = result.data();
                    // The first response's PayConfig supplies the gameUnion sent by the second
                    // request.
                    requestPayConfig(config, listener);
                } else {
                    listener.onFinished(result);
                }
            }
        };
        Request.post()
                .api(CONF_URL)
                .loggable(PayDispatch.LOGGER)
                .body(params)
                .execute(PayConfig.class, requestCallback);
    }
}
