/*
 * Builds server URLs under the configured environment and signs request parameters with MD5.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.security.Sign;

public class UrlConfig {
    public static final int SUCCESS_CODE = 100;
    public static final int ERROR_CODE = 104;

    private static final String SIGN_PREFIX = "";
    private static final String SIGN_SUFFIX = "";

    static String getServerEnv() {
        // Base of the environment, read from PublicSetting with an empty default.
        return PublicSetting.get("demo_key_server_env", "");
    }

    static String buildUrl(String path) {
        // Example: path agreement-cmcc.html gives
        // <env>/onekey/sdk/android/v2.0/agreement-cmcc.html.
        return String.format("%s/onekey/sdk/android/v2.0/%s", getServerEnv(), path);
    }

    /**
     * Joins the params in order with no separator, appends SIGN_SUFFIX and hashes the result.
     */
    public static String md5Sign(String... params) {
        StringBuilder sb = new StringBuilder();
        for (String param : params) {
            sb.append(param);
        }
        sb.append(SIGN_SUFFIX);
        return Sign.md5(sb.toString());
    }


    /**
     * Computed once at class initialisation, so these keep the environment set at that moment,
     * unlike buildUrl calls made later.
     */
    public static String TIANYI_AGREEMENT_URL = buildUrl("agreement-tianyi.html");
    public static String CMCC_AGREEMENT_URL = buildUrl("agreement-cmcc.html");
    public static String UNICOM_AGREEMENT_URL = buildUrl("agreement-unicom.html");
}
