/*
 * One-key login client for the telecom carrier, built on the CtAuth SDK. init checks that the
 * config has a key, secret and API, initializes the SDK and starts a pre-login; login initializes
 * the SDK itself when init has not run. A successful pre-login login opens the carrier's auth
 * activity, and a successful auth result is stored in authResult and exchanged for a token with
 * signed params. onError reuses the stored authResult and apiUrl, which are set only during login,
 * so it depends on an earlier successful authorization. The auth activity is watched through
 * application lifecycle callbacks to add extra views and set the privacy checkbox.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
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

import java.util.HashMap;
import java.util.Map;

public class TelecomLoginProvider implements OneKeyClient {
    /**
     * Returned by getCarrierName.
     */
    private final String appId;
    private final String serviceId;
    private final LoginExchanger telecomClient;
    private final CtPreLoginHelper authProcess;
    private boolean initialized;
    private String ctKey;
    private LoginResult authResult;
    private String apiUrl;

    public TelecomLoginProvider(String appId, String serviceId) {
        this.appId = appId;
        this.serviceId = serviceId;

        authProcess = new CtPreLoginHelper();
        // The exchanger is tagged with the carrier label, the account SDK version and the service
        // id.
        telecomClient = new LoginExchanger("tianyi",
                SdkVersion.ACCOUNT_SDK_VERSION, serviceId);
    }

    @Override
    public String getCarrierName() {
        return appId;
    }

    @Override
    public boolean isSupported() {
        return initialized;
    }

    @Override
    public void init(ClientConfig clientConfig, ResultCallback3 listener) {
        // If any of the three values is empty, the listener gets 180 with a config-missing message
        // and the SDK stays uninitialized, so isSupported stays false.
        if (TextUtils.isEmpty(clientConfig.ctKey()) || TextUtils.isEmpty(clientConfig.ctSecret())
                || TextUtils.isEmpty(clientConfig.ctApi())) {
            listener.onResult(180L,
                    Res.getString(Res.string("m4399_login_error_config_miss")));
            return;
        }

        ctKey = clientConfig.ctKey();

        initCtSdk(clientConfig);

        // The listener passed to init receives the outcome of the pre-login.
        authProcess.preLogin(ctKey, serviceId, listener);
        telecomClient.setAccessToken(ctKey);
    }

    @Override
    public PreLoginStatus3 getSession() {
        return authProcess.getLoginStatus();
    }

    @Override
    public void requestLogin(ResultCallback3 listener) {
        // Needs init or an earlier login to have initialized the SDK; otherwise the listener gets
        // 80103 with a not-initialized message.
        if (isSupported()) {
            authProcess.loginByPreLogin(new AlListener<PreLoginStatus>() {
                @Override
                public void onFinished(AlResult<PreLoginStatus> result) {
                    listener.onResult(result.code(), result.message());
                }
            });
        } else {
            listener.onResult(80103L,
                    Res.getString((Res.string("m4399_login_error_not_init"))));
        }
    }

    @Override
    public void login(final Activity activity, ClientConfig config,
                      final AuthPageConfig authPageConfig,
                      final ResultCallback2 exchangeCallback,
                      final LoginListener clientProvider) {
        // login may run without init. The SDK is then initialised here with the ctKey of the
        // given config.
        if (!initialized) {
            ctKey = config.ctKey();
            initCtSdk(config);
            AlLog.d("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        authProcess.loginByPreLogin(new AlListener<PreLoginStatus>() {
            @Override
            public void onFinished(AlResult<PreLoginStatus> result) {
                if (result.success()) {
                    // apiUrl is set only after a successful pre-login; the token exchange in
                    // startAuth and onError both read it.
                    apiUrl = config.ctApi();
                    startAuth(activity, authPageConfig, clientProvider);
                } else {
                    OneKeyLoginManager.notifyLoginResult(exchangeCallback, result.code(), result.message());
                }
            }
        });
    }

    private void initCtSdk(ClientConfig clientConfig) {
        CtAuth.getInstance().init(AlContext.appContext(), ctKey, clientConfig.ctSecret(),
                AlContext.options().debuggable);
        // Marks the client as supported as soon as the init call returns.
        initialized = true;
        AlLog.d("====== 1.2 Init 3rd service: %s ======", getCarrierName() + ", " +
                isSupported());
    }

    private void startAuth(final Activity activity, final AuthPageConfig authPageConfig,
                           final LoginListener clientProvider) {
        // The exchange callback comes from the manager rather than from the one passed to login.
        final ResultCallback2 exchangeCallback = OneKeyLoginManager.getInstance().getLoginListener();

        LoginPageConfigurator viewBuilder = new LoginPageConfigurator(activity.getLayoutInflater());

        AlLog.d("====== 3.2 CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_ct"));

        // Registers the lifecycle watcher before opening the auth activity, so the activity's
        // first resume is seen.
        registerAuthLifecycle(activity, authPageConfig);

        CtAuth.getInstance().openAuthActivity(
                activity, viewBuilder.buildAuthPageConfig(authPageConfig),
                viewBuilder.buildAuthViewConfig(authPageConfig), new ResultListener() {
                    @Override
                    public void onResult(String rawString) {
                        final LoginResult result = LoginResult.parse(rawString);
                        AlLog.d("====== 3.3 CtUnion callback: %s", result.isSuccess());
                        AlLog.v("****** 3.3 CtUnion callback: %s", rawString);

                        if (result.isSuccess()) {
                            // Closes the auth page before the asynchronous token exchange starts.
                            CtAuth.getInstance().finishAuthActivity();

                            // Kept so that fillLoginParams, both here and in onError, can read the
                            // access and auth codes.
                            authResult = result;

                            // Start async login
                            Map<String, String> params = fillLoginParams("",
                                    new HashMap<String, String>(authPageConfig.getParams()));

                            telecomClient.exchangeToken(apiUrl, params,
                                    exchangeCallback,
                                    clientProvider);
                        } else {
                            final int code = result.getCode();
                            // For codes 80200 and 80201 the page always closes and no failure
                            // report is sent. For any other code the page closes only when there
                            // are no extra buttons and the configurator reports no other login
                            // way; otherwise it stays open so the user can choose another option.
                            final boolean color = code == 80200
                                    || code == 80201;
                            if (color || (authPageConfig.hasNoButtons() && !viewBuilder.hasOtherLoginWay)) {
                                CtAuth.getInstance().finishAuthActivity();
                            }

                            // Auth error. But only failure should be tracked.
                            if (!color) {
                                reportFailure(code, result);
                            }

                            OneKeyLoginManager.notifyLoginResult(exchangeCallback, code, result.getMessage());
                        }

                        // Clears the pre-login state after every callback, whether it succeeded or
                        // failed.
                        authProcess.resetPreLogin();
                    }
                });
    }

    @Override
    public void onError(String skipMsg) {
        // Start async login
        Map<String, String> params = fillLoginParams(skipMsg,
                new HashMap<String, String>());
        telecomClient.exchangeMultiToken(apiUrl, params,
                OneKeyLoginManager.getInstance().getLoginListener());
    }

    // Keeps the privacy checkbox of the telecom auth page in sync while it is shown.
    private void registerAuthLifecycle(final Activity activity, final AuthPageConfig authPageConfig) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            // -1 until the first pause, then 0 if the box was checked and 1 if not. Resume sets
            // the box from the config only while this is -1, so after a pause the user's own
            // choice is kept.
            private int lastCheckState = -1;

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // The carrier's auth activity is recognized by its class name.
                if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    // Display extended views
                    AccountExtendViews.bindExtendViews(activity, authPageConfig.getAuthButtons());

                    OneKeyLoginManager.getInstance().getSdkStore().applyToView(activity);

                    CheckBox checkBox = (CheckBox) activity.findViewById(Res.id("ct_auth_privacy_checkbox"));
                    if (checkBox != null && lastCheckState == -1) {
                        checkBox.setChecked(authPageConfig.isPrivacyChecked());
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    CheckBox checkBox = (CheckBox) activity.findViewById(Res.id("ct_auth_privacy_checkbox"));
                    if (checkBox != null) {
                        lastCheckState = checkBox.isChecked() ? 0 : 1;
                    }
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (activity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
                    // Unregisters itself when the auth activity is destroyed, so each login adds
                    // and removes its own watcher.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    private void reportFailure(int code, LoginResult result) {
        // Reports the failure code with the raw result, the carrier label, the account SDK
        // version, the current MNC value and ctKey.
        new ErrorReport()
                .putResult(new AlResult<>(code, false, "3rd login failure", result))
                .setAction("3rd_login")
                .setThirdPartyInfo("tianyi", SdkVersion.ACCOUNT_SDK_VERSION, MNC.value(), ctKey)
                .report();
    }

    /**
     * Requires authResult to be set. The sign is made by md5Sign over accessCode, authCode,
     * clientId, packageName, serviceId and mobile in that order, the same values written to
     * params, so changing any field here also changes the sign.
     */
    private Map<String, String> fillLoginParams(String mobile, Map<String, String> params) {
        params.put("accessCode", authResult.accessCode);
        params.put("authCode", authResult.authCode);

        String clientId = OneKeyLoginManager.getInstance().getSdkAppId();
        params.put("clientId", clientId);

        String packageName = App.packageName();
        params.put("packageName", packageName);

        params.put("service", serviceId);

        params.put("username", mobile);

        String sign = UrlConfig.md5Sign(authResult.accessCode, authResult.authCode,
                clientId, packageName, serviceId, mobile);
        params.put("sign", sign);

        return params;
    }
}
