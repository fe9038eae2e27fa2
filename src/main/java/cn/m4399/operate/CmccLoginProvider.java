/*
 * One-key login client built on the GenAuthnHelper SDK. init checks the config and starts
 * pre-login through PreLoginHelper. requestLogin and login both wait on ensurePreLogin; login then
 * opens the SDK auth page through startAuth. A successful token is kept in authResult and
 * exchanged by LoginExchanger with parameters built by signParams. Failures go to
 * OneKeyLoginManager.notifyLoginResult, and most of them also go to an error report.
 * Application-wide lifecycle callbacks restyle the SDK's auth activity while it is created and
 * resumed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.UrlConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * CmUnion login service provider.
 */
public class CmccLoginProvider implements OneKeyClient {
    /**
     * Returned unchanged by getCarrierName.
     */
    private final String operatorName;
    /**
     * Sent as the "service" parameter in signed requests and passed to LoginExchanger.
     */
    private final String serviceName;
    /**
     * Set from config.cmApi() in login before the auth page opens; both token exchanges post to
     * it.
     */
    private String apiUrl;

    /**
     * Holds the last successful token result; signParams reads its token, so it must be set by a
     * successful loginAuth callback before any exchange.
     */
    private CmPreLoginResult authResult;
    private final PreLoginHelper loginHelper;
    private final LoginExchanger statTracker;

    /**
     * Compared with the page-in code: a match means the auth page opened and nothing is reported.
     */
    public static final String SUCCESS_CODE = "200087";
    /**
     * Passed as the last argument of loginAuth.
     */
    private static final int AUTH_TIMEOUT = 110;

    /**
     * Stays null until init passes its config check; startAuth and the theme callbacks use it, so
     * init must run first.
     */
    private GenAuthnHelper authnHelper;

    public CmccLoginProvider(String operatorName, String service) {
        this.operatorName = operatorName;
        serviceName = service;

        loginHelper = new PreLoginHelper();
        statTracker = new LoginExchanger("cmcc", "5.9.7", service);
    }

    /**
     * SDK singleton bound to the application context, so it does not hold any Activity.
     */
    public static GenAuthnHelper getAuthnHelper() {
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }

    @Override
    public String getCarrierName() {
        return operatorName;
    }

    @Override
    public boolean isSupported() {
        // Always true, with no device or network check.
        return true;
    }

    @Override
    public void init(ClientConfig config, ResultCallback3 callback) {
        // cmId, cmKey and cmApi must all be non-empty; otherwise the callback gets 180 with the
        // config-missing text and no pre-login starts.
        if (TextUtils.isEmpty(config.cmId()) || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            callback.onResult(180, Res.getString(Res.string("m4399_login_error_config_miss")));
            return;
        }

        AlLog.v("****** 0 CmUnion version: %s", "quick_login_android_5.9.7");
        authnHelper = getAuthnHelper();

        // Pre-login starts here, and its outcome reaches the caller through the same callback.
        loginHelper.startPreLogin(serviceName, config, callback);
        statTracker.setAccessToken(config.cmId());
    }

    // Make sure the pre-login is done, then pass its result on
    @Override
    public void requestLogin(final ResultCallback3 callback) {
        // Forwards the code and message whether or not pre-login succeeded, so the caller must
        // check the code.
        loginHelper.ensurePreLogin(new AlListener<CmPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CmPreLoginStatus> result) {
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus3 getSession() {
        return loginHelper.toResult();
    }

    @Override
    public void login(final Activity activity,
                      final ClientConfig config,
                      final AuthPageConfig pageConfig,
                      final ResultCallback2 callback,
                      final LoginListener listener) {
        // Only a pre-login failure reaches the callback argument; auth results from startAuth go
        // to the manager's own login listener.
        loginHelper.ensurePreLogin(new AlListener<CmPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CmPreLoginStatus> result) {
                if (result.success()) {
                    // Must be stored before startAuth, because the token callback reads apiUrl
                    // when it exchanges the token.
                    apiUrl = config.cmApi();
                    startAuth(activity, config.cmId(), config.cmKey(), pageConfig, listener);
                } else {
                    OneKeyLoginManager.notifyLoginResult(callback, result.code(), result.message());
                }
            }
        });
    }

    @Override
    public void onError(String errorMsg) {
        // Sends errorMsg as the signed "username" to the multi-token exchange; it reuses apiUrl
        // and authResult from an earlier login.
        statTracker.exchangeMultiToken(apiUrl, signParams(errorMsg, new HashMap<String, String>()),
                OneKeyLoginManager.getInstance().getLoginListener());
    }

    private void startAuth(final Activity activity,
                           final String appId,
                           String secret,
                           final AuthPageConfig pageConfig,
                           final LoginListener listener) {
        final ResultCallback2 callback = OneKeyLoginManager.getInstance().getLoginListener();

        // A non-success page-in code is parsed with Integer.parseInt, which throws
        // NumberFormatException if the code is not numeric. It is reported with the JSON payload
        // as the message.
        authnHelper.setPageInListener(new GenLoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String code, JSONObject jsonObject) {
                AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", code, SUCCESS_CODE);
                if (code.equals(SUCCESS_CODE)) {
                    return;
                }

                OneKeyLoginManager.notifyLoginResult(callback, Integer.parseInt(code),
                        String.valueOf(jsonObject));
            }
        });

        AlLog.d("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_cm"));

        // Registered before loginAuth so the auth activity that call opens is themed as soon as it
        // is created.
        registerThemeCallbacks(activity, pageConfig);
        authnHelper.loginAuth(appId, secret, new GenTokenListener() {
            @Override
            public void onGetTokenComplete(int stateCode, final JSONObject originalData) {
                // The outcome is decided only from the parsed JSON; stateCode is used just for
                // logging.
                final CmPreLoginResult cmResult = CmPreLoginResult.fromJson(originalData);

                AlLog.d("====== 3.3 CmUnion callback: %s", cmResult.isOk());
                AlLog.v("****** 3.3 CmUnion callback: %s, %s", stateCode, originalData);

                // On success the page is closed and the token exchanged. The params are copied
                // into a new HashMap, so the keys signParams adds do not change pageConfig's map;
                // username is empty.
                if (cmResult.isOk()) {
                    authResult = cmResult;
                    authnHelper.quitAuthActivity();

                    statTracker.exchangeToken(apiUrl,
                            signParams("",
                                    new HashMap<>(pageConfig.getParams())),
                            callback, listener);
                } else {
                    final int code = cmResult.resultCode;
                    // Codes 80200 and 80201 always close the page and skip the failure report.
                    final boolean idleError = (code == 80200 || code == 80201);

                    // Quit the auth page for these codes or when the result is final
                    if (idleError || cmResult.isPreLoginAvailable()) {
                        authnHelper.quitAuthActivity();
                    }

                    if (!idleError) {
                        reportLoginFailure(code, cmResult, appId);
                    }

                    OneKeyLoginManager.notifyLoginResult(callback, cmResult.resultCode, cmResult.resultDesc);
                }

                // Runs after both success and failure, so each auth attempt ends with resetToken.
                loginHelper.resetToken();
            }
        }, AUTH_TIMEOUT);
    }

    /**
     * Registers an observer on the whole application; it removes itself on the first
     * onActivityDestroyed of any activity, not only the auth page.
     */
    private void registerThemeCallbacks(Activity activity, final AuthPageConfig config) {
        activity.getApplication()
                .registerActivityLifecycleCallbacks(new ActivityLifecycle() {
                    // Android calls this pre-create hook only from API 29; onActivityCreated
                    // applies the same theme on older versions.
                    public void onActivityPreCreated(@NonNull Activity activity,
                                                     @Nullable Bundle savedInstanceState) {
                        AlLog.v("---- onActivityPreCreated  ----");
                        applyTheme(activity);
                    }

                    @Override
                    public void onActivityCreated(@NonNull Activity activity,
                                                  Bundle savedInstanceState) {
                        AlLog.v("++++ onActivityCreated  ++++");
                        applyTheme(activity);
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        // On resume the theme is set again and the SDK store is applied to the
                        // auth activity's views.
                        if (isLoginActivity(activity)) {
                            applyTheme(activity);

                            OneKeyLoginManager.getInstance().getSdkStore().applyToView(activity);
                        }
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }

                    // Matches the SDK's auth activity by its fully qualified class name.
                    private boolean isLoginActivity(Activity activity) {
                        return activity.getClass().getName().equals(
                                "com.cmic.gen.sdk.view.GenLoginAuthActivity");
                    }

                    // Builds a fresh theme from the page config on each call and sets it on
                    // authnHelper; other activities are ignored.
                    private void applyTheme(Activity activity) {
                        if (isLoginActivity(activity)) {
                            // Apply the custom theme to the auth page
                            AuthThemeConfigurer configurer = new AuthThemeConfigurer();
                            configurer.configure(config);
                            GenAuthThemeConfig.Builder builder =
                                    configurer.bindAuthView(activity, config);
                            authnHelper.setAuthThemeConfig(builder.build());
                        }
                    }
                });
    }

    /**
     * Reports with action "3rd_login", the parsed SDK result, the value from MNC and the app id.
     */
    private void reportLoginFailure(int code, CmPreLoginResult result, String appId) {
        new ErrorReport()
                .putResult(new AlResult(code, false, "cm union login failure", result))
                .setAction("3rd_login")
                .setThirdPartyInfo("cmcc", "4.5.9",
                        MNC.value(), appId)
                .report();
    }

    /**
     * Sign the parameters for the login action.
     *
     * @param username The username of the mobile.
     * @param params   The params to sign.
     * @return Signed parameters.
     */
    private Map<String, String> signParams(String username, Map<String, String> params) {
        // Mutates and returns the given map, overwriting any existing accessToken, clientId,
        // packageName, service, username or sign entries.
        params.put("accessToken", authResult.token);

        final String clientId = OneKeyLoginManager.getInstance().getSdkAppId();
        params.put("clientId", clientId);
        final String packageName = App.packageName();
        params.put("packageName", packageName);
        params.put("service", serviceName);
        params.put("username", username);

        // The signature covers the token, client id, package name, service and username in that
        // order, so the server must hash the same order.
        final String sign = UrlConfig.md5Sign(authResult.token, clientId, packageName,
                serviceName, username);
        params.put("sign", sign);

        return params;
    }
}
