/*
 * Implements the Unicom flavour of OneKeyClient. Both init and login can start the carrier SDK;
 * init must come first for requestLogin to work. Pre-login state lives in CuPreLoginHelper and is
 * read from there when the login page starts. Package-visible fields carry state between the
 * phases. apiUrl and pageConfig are set when the page opens, accessToken and the signed params are
 * filled by CuLoginResultTask, and tokenCallback lives only while one login page is pending.
 * CuPrivacyContentActivity reads pageConfig back through OneKeyLoginManager.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.OneKeyClient;
import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.ResultCallback3;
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

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Unicom one-key login client. init or login sets up the carrier SDK, pre-login fetches a masked
 * number and access code, and the login page result is exchanged for a 4399 token through authApi.
 */
public class CuLoginManager implements OneKeyClient {
    /**
     * 10 * 1000 = 10000, passed by CuPreLoginHelper as the cuGetToken timeout.
     */
    static final int TIMEOUT = 10 * 1000;

    /**
     * Returned as the carrier name and used as the key for the new-user check setting.
     */
    private final String appKey;
    /**
     * Copied into every signed parameter map and into the pre-login check request.
     */
    private final String service;
    final CuPreLoginHelper preLogin;
    final LoginExchanger authApi;

    /**
     * Set only by initThirdPartySdk and never cleared, so one init or login enables requestLogin
     * for the rest of this instance's life.
     */
    private boolean initialized;
    /**
     * Set only in init, so a login without a prior init keeps it false and skips the new-user
     * rejection and the confirm_login action.
     */
    boolean newUserCheck;

    /**
     * Null until CuLoginResultTask stores a successful page result. addSignParams reads it, so the
     * task must set it before signing.
     */
    String accessToken;
    /**
     * Set in login just before the page opens; both the page-result exchange and onError post to
     * it.
     */
    String apiUrl;
    /**
     * Never null once startLoginActivity has run, because a null argument is replaced by a default
     * config.
     */
    AuthPageConfig pageConfig;
    /**
     * One per opened login page; CuLoginResultTask sets it back to null after handling the result.
     */
    AlListener<String> tokenCallback;

    public CuLoginManager(String appKey, String service) {
        this.appKey = appKey;
        this.service = service;
        this.preLogin = new CuPreLoginHelper();
        this.authApi = new LoginExchanger("unicom", "6.1.3", "unicom");
    }

    private void initThirdPartySdk(ClientConfig clientConfig) {
        UniAccountHelper accountHelper = UniAccountHelper.getInstance();
        // Cache use is turned off here, and CuPreLoginHelper also clears the SDK cache before each
        // token fetch.
        accountHelper.setUseCacheFlag(false);
        accountHelper.init(AlContext.appContext(), clientConfig.cuKey(), false);
        // Marked initialized right after the init call, without looking at any result from the
        // SDK.
        initialized = true;
        AlLog.d("====== 1.2 Init 3rd service: %s, %s ", getCarrierName(), isSupported());
    }

    private void startLoginActivity(Activity activity, AuthPageConfig pageConfig, LoginListener listener) {
        // The defaulted config is stored, and everything after this line reads this.pageConfig
        // rather than the possibly null argument.
        this.pageConfig = pageConfig == null ? new AuthPageConfig() : pageConfig;
        ResultCallback2 oneKeyLoginCallback = OneKeyLoginManager.getInstance().getLoginListener();
        tokenCallback = new CuLoginCallback(this, activity, oneKeyLoginCallback, listener);
        AlLog.d("====== 3.2 Login-Cu start activity...");

        MNC.showP3rdAndMNC(Res.string("m4399_login_3rd_uc"));

        Intent intent = new Intent(activity, CuLoginActivity.class);
        // The masked number and access code come from the current pre-login state, so this must
        // run only after a successful pre-login, as login ensures.
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", preLogin.getFakeMobile());
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLogin.getAccessCode());
        activity.startActivity(intent);

        // The logo resources are used as the enter and exit transition animations for the new
        // activity.
        activity.overridePendingTransition(this.pageConfig.getLogoRes(), this.pageConfig.getLogoSizeRes());
    }

    /**
     * @param username 中国联通线上为空
     * @return 加签参数后的 pairs
     */
    Map<String, String> addSignParams(String username, Map<String, String> pbPairs) {
        // Fills and returns the given map. The sign is an md5 over accessToken, sdkAppId, package
        // name, service and username in that order, so it matches the map only because the same
        // values are put in.
        pbPairs.put("accessToken", accessToken);
        String sdkAppId = OneKeyLoginManager.getInstance().getSdkAppId();
        pbPairs.put("clientId", sdkAppId);
        String pkgName = App.packageName();
        pbPairs.put("packageName", pkgName);
        pbPairs.put("service", service);
        pbPairs.put("username", username);
        pbPairs.put("sign", UrlConfig.md5Sign(accessToken, sdkAppId, pkgName, service, username));
        return pbPairs;
    }

    @Override
    public String getCarrierName() {
        return appKey;
    }

    @Override
    public boolean isSupported() {
        return initialized;
    }

    @Override
    public void init(ClientConfig config, final ResultCallback3 callback) {
        String cmKey = config.cuKey(), cuPublicKey = config.cuPublicKey();
        // Either key missing reports code 180 and returns before the SDK is started, so
        // isSupported stays false.
        if (TextUtils.isEmpty(cmKey) || TextUtils.isEmpty(cuPublicKey)) {
            callback.onResult(180L,
                    Res.getString(Res.string("m4399_login_error_config_miss")));
            return;
        }

        // Init the 3rd SDK first, then pre-login.
        initThirdPartySdk(config);
        // Must be set before startPreLogin, which copies the flag into the helper.
        newUserCheck = config.enableNewerCheck(appKey);
        preLogin.startPreLogin(cmKey, service, newUserCheck, callback);

        // Prepare for token exchange.
        authApi.setAccessToken(cmKey);
    }

    @Override
    public void requestLogin(final ResultCallback3 callback) {
        // Code 80103 is returned until the SDK has been initialised by init or login.
        if (!isSupported()) {
            callback.onResult(80103L,
                    Res.getString(Res.string("m4399_login_error_not_init")));
            return;
        }

        // Reuses a still-valid pre-login without a new SDK call, or else fetches a fresh one.
        preLogin.requestPreLogin(new AlListener<CuPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CuPreLoginStatus> result) {
                // 新用户不可登录时直接通知新用户不可登录
                if (result.success() && newUserCheck && preLogin.getLoginResult().isNewPhoneNo()) {
                    callback.onResult(6L,
                            Res.getString(Res.string("m4399_login_error_new_user_disabled")));
                    return;
                }
                callback.onResult(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus3 getSession() {
        // Falls back to a fixed status with code 80104 when no pre-login has run yet.
        return preLogin.getLoginResult();
    }

    @Override
    public void login(final Activity activity, ClientConfig clientConfig,
                      final AuthPageConfig pageConfig, final ResultCallback2 callback,
                      final LoginListener listener) {
        // Allows login without a prior init, but then the helper's appKey, service and new-user
        // flag stay at their defaults.
        if (!initialized) {
            initThirdPartySdk(clientConfig);
            AlLog.d("====== 3.1 Login-Cu: 3rd service OK: %s", initialized);
        }
        // A pre-login left by init is reused if still valid; otherwise a fresh fetch runs.
        preLogin.requestPreLogin(new AlListener<CuPreLoginStatus>() {
            @Override
            public void onFinished(AlResult<CuPreLoginStatus> result) {
                // 4399 SDK won't login without valid token.
                if (!result.success()) {
                    // On failure the login page is never opened; the code and message go straight
                    // to the caller's callback.
                    OneKeyLoginManager.notifyLoginResult(callback, result.code(), result.message());
                    return;
                }
                // apiUrl must be set before the page opens, because the page's result exchange
                // posts to it.
                apiUrl = ClientConfig.cuApi();
                startLoginActivity(activity, pageConfig, listener);
            }
        });
    }

    @Override
    public void onError(String token) {
        // 在 onError 中请求换取 token 的 4399 接口
        authApi.exchangeMultiToken(apiUrl, addSignParams(token, new HashMap<String, String>()),
                OneKeyLoginManager.getInstance().getLoginListener());
    }

    AlListener<String> getTokenCallback() {
        // Null when no login page is pending, because CuLoginResultTask clears it after use.
        return tokenCallback;
    }

    AuthPageConfig getPageConfig() {
        // Null until the first login page has been opened.
        return pageConfig;
    }
}
