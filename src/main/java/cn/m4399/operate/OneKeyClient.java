/*
 * Contract for a one-key login client: setup with a config, carrier lookup, a login request, a
 * session query, a support check and the full login call with auth-page config and callbacks. The
 * string constants are carrier identifiers in prefixed and plain forms.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.ClientConfig;

public interface OneKeyClient {
    /**
     * Three prefixes (Ct, Cu, Cm), each with mobile, unicom and telecom variants.
     */
    public final static String CT_MOBILE = "CtMobile";
    public final static String CT_UNICOM = "CtUnicom";
    public final static String CT_TELECOM = "CtTelecom";
    public final static String CU_MOBILE = "CuMobile";
    public final static String CU_UNICOM = "CuUnicom";
    public final static String CU_TELECOM = "CuTelecom";
    public final static String CM_MOBILE = "CmMobile";
    public final static String CM_TELECOM = "CmTelecom";
    public final static String CM_UNICOM = "CmUnicom";
    public final static String MOBILE = "mobile";
    public final static String TELECOM = "telecom";
    public final static String UNICOM = "unicom";
    public final static String CMCC = "cmcc";
    public final static String WO = "wo";
    /**
     * Same value as UNICOM, so a string comparison cannot tell the two apart.
     */
    public final static String UNICOM_OPERATOR = "unicom";
    public final static String TIANYI = "tianyi";

    void init(ClientConfig config, ResultCallback3 listener);

    void onError(String msg);

    String getCarrierName();

    void requestLogin(ResultCallback3 listener);

    PreLoginStatus3 getSession();

    boolean isSupported();

    void login(Activity activity, ClientConfig config, AuthPageConfig auth, ResultCallback2 notifier, LoginListener listener);
}
