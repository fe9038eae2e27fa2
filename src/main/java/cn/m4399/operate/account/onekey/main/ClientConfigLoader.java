/*
 * Fetches the client configuration from the server and keeps the last valid one in memory.
 * getConfig and getCurrentConfig answer from that cache when it is valid and fetch otherwise.
 * resetConfig drops the cache and fetches again with reset set. Every fetch reports failures
 * through ErrorReport and calls its listener once with the outcome.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

class ClientConfigLoader {

    /**
     * Built once by buildConfigUrl and then reused, so later changes to the server environment,
     * app id or key do not reach it.
     */
    private String configUrl;
    /**
     * Set only after a successful fetch whose config is valid; null before that and after
     * resetConfig.
     */
    private ClientConfig cachedConfig;

    private static final String CONFIG_PATH = "onekey/sdk/android/v2.0/passport-config.html";
    private static final String CONFIG_TAG = "get_config";

    /**
     * A successful response with an invalid config is turned into a failure with code 180 and the
     * config-missing message. That failure is reported and passed on in place of the original, and
     * the config is not cached. Other failures are reported and passed on unchanged.
     */
    private void fetchConfig(final AlListener<ClientConfig> cb, boolean reset) {
        Request.get()
                .api(buildConfigUrl())
                .params("reset", String.valueOf(reset))
                .execute(ClientConfig.class, new AlListener<ClientConfig>() {
                    @Override
                    public void onFinished(AlResult<ClientConfig> result) {
                        AlLog.v("****** 1.1.1 Init config callback: %s", result);
                        AlLog.d("====== 1.1.1 Init config callback: %s", result.success());
                        if (result.success()) {
                            final ClientConfig config = result.data();
                            if (!config.valid()) {
                                AlResult<ClientConfig> configInvalid = new AlResult<>(180, false,
                                        Res.string("m4399_login_error_config_miss"));
                                reportError(configInvalid);
                                cb.onFinished(configInvalid);
                                return;
                            }
                            cachedConfig = config;
                        } else {
                            reportError(result);
                        }
                        cb.onFinished(result);
                    }
                });
    }

    private void reportError(AlResult<?> result) {
        new ErrorReport()
                .putResult(result)
                .setAction(CONFIG_TAG)
                .report();
    }

    /**
     * The query carries clientId, packageName and the customer key, plus an MD5 sign over clientId
     * followed by packageName.
     */
    private String buildConfigUrl() {
        if (configUrl == null) {
            String clientId = OneKeyLoginManager.getInstance().getSdkAppId();
            String packageName = App.packageName();
            configUrl = UrlConfig.getServerEnv() + "/" + CONFIG_PATH
                    + "?clientId=" + clientId
                    + "&packageName=" + packageName
                    + "&customer=" + OneKeyLoginManager.getInstance().getSdkKey()
                    + "&sign=" + UrlConfig.md5Sign(clientId, packageName);
        }
        return configUrl;
    }

    void getConfig(final AlListener<ClientConfig> cb) {
        if ((cachedConfig != null) && cachedConfig.valid()) {
            AlLog.v("1.1.2 ****** Use cached client config: %s", cachedConfig);
            AlLog.d("1.1.2 ====== Use cached client config");
            cb.onFinished(new AlResult<>(0, true, "", cachedConfig));
        } else {
            fetchConfig(cb, false);
        }
    }

    void getCurrentConfig(AlListener<ClientConfig> cb) {
        if ((cachedConfig != null) && cachedConfig.valid()) {
            AlLog.v("****** 1.1.3 Use current client config: %s", cachedConfig);
            AlLog.d("====== 1.1.3 Use current client config");
            cb.onFinished(new AlResult<>(0, true, "", cachedConfig));
        } else {
            fetchConfig(cb, false);
        }
    }

    /**
     * The listener only logs, so the new config reaches cachedConfig only if the fetch succeeds;
     * until then, getConfig and getCurrentConfig start fetches of their own.
     */
    void resetConfig() {
        cachedConfig = null;
        fetchConfig(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                AlLog.v("****** 6 reset client config: %s", cachedConfig);
            }
        }, true);
    }
}
