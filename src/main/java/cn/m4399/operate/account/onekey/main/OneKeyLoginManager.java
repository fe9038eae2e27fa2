/*
 * Process-wide entry point for one-key login, held in a lazily created singleton. init stores the
 * app parameters and loads the client config. fetchLoginImpl and doLogin load the current config
 * and pass it to the shared LoginImplSelector, which chooses and initializes the carrier client.
 * fetchLoginImpl retries the next p3rd on failure, while doLogin hands the chosen client the login
 * request and keeps its callback in loginListener until notifyLoginResult clears it. Most other
 * methods read either the selected client or the init parameters.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.ChannelSnapshot;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.OneKeyClient;
import cn.m4399.operate.OneKeyLoginData;
import cn.m4399.operate.ParamBuilder;
import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.security.Sign;

import java.util.Locale;

/**
 * 一键登录管理器使用单例模式，通过 getInstance 接口返回
 */
public class OneKeyLoginManager {

    private static final String UNION_TAG = "login_union";

    /**
     * 初始化时的信息
     */
    private ParamBuilder initInfo;

    /**
     * 获取返回结果的监听器
     */
    ResultCallback2 loginListener;
    /**
     * Shared by init, fetchLoginImpl and doLogin; notifyLoginResult resets its config after most
     * results.
     */
    private final ClientConfigLoader configFetcher = new ClientConfigLoader();
    /**
     * Holds the single current client; the package's listener classes reach it through this field.
     */
    final LoginImplSelector loginImplSelector = new LoginImplSelector();
    private final cn.m4399.operate.OneKeyLoginManager sdkStore = new cn.m4399.operate.OneKeyLoginManager();

    @NonNull
    public static String getSdkVersion() {
        return "2.10.1+116";
    }

    private OneKeyLoginManager() {
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation happen only once.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();
    }

    public static OneKeyLoginManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @NonNull
    private UserAgent buildUserAgent() {
        String sdkVersion = "2.10.1".replace("-SNAPSHOT", "");
        return new UserAgent(0,
                String.format(
                        Locale.getDefault(),
                        "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                        sdkVersion,
                        Device.SystemVersion,
                        Res.screenHeight(),
                        Res.screenWidth(),
                        116
                )
        );
    }

    /**
     * 选择并初始化登录能力，失败时尝试下一个 p3rd
     */
    final void initLoginImpl(@NonNull final ClientConfig config, @NonNull final ResultCallback3 callback) {
        // Wraps the callback in a RetryingLoginImplCallback, which calls this method again with
        // the same config after advancing it to the next p3rd.
        loginImplSelector.selectLoginImpl(config, new RetryingLoginImplCallback(this, callback, config));
    }

    /**
     * 检查登录接口的参数
     */
    private boolean checkLoginArgs(Activity activity, final ResultCallback2 callback,
                                   LoginListener negotiation, AuthPageConfig config) {
        // Checks run in this order and stop at the first failure. With no callback there is
        // nowhere to report, so only a log line is written.
        if (callback == null) {
            AlLog.e("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        }

        if (negotiation == null) {
            notifyLoginResult(callback, 4L, Res.getString(Res.string("m4399_login_error_invalid_negotiation")));
            return false;
        }

        if (!AlChecker.isActivityValid(activity)) {
            notifyLoginResult(callback, 1L, "'activity invalid: null or is finishing");
            return false;
        }

        // The activity is known to be valid by this point, so its string resources are used for
        // the message.
        if (!isInitialized()) {
            notifyLoginResult(callback, 80103L, activity.getString(Res.string("m4399_login_error_not_init")));
            return false;
        }

        // A non-zero value is a string resource id for the privacy error; zero means the protocol
        // page passes.
        int errorTextRes = config.getProtocolPage().checkOperatorPrivacy();
        if (errorTextRes != 0) {
            notifyLoginResult(callback, 5L, activity.getString(errorTextRes));
            return false;
        }

        AlLog.v("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * Static so that failure paths in other classes share one cleanup. The callback gets no
     * snapshot, and a null callback is only logged, which skips the cleanup as well.
     */
    public static void notifyLoginResult(ResultCallback2 callback, long code, String message) {
        if (callback != null) {
            callback.onResult(code, message, null);

            // 登录完成后，请及时清理 loginListener 延长的引用，以防止内存泄露。
            OneKeyLoginManager.getInstance().clearLoginListener();
            // 除 80200、80201 外都重置配置
            if (code != 80200L && code != 80201L) {
                OneKeyLoginManager.getInstance().configFetcher.resetConfig();
            }
        } else {
            AlLog.v("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    public boolean isInitialized() {
        // Needs both the init parameters and an application context; initInfo is set only by init.
        return initInfo != null && AlContext.appContext() != null;
    }

    /**
     * 初始化移动登录功能 SDK 1.0
     */
    public void init(@NonNull ConfigBuilder config, @NonNull ParamBuilder init,
                     @NonNull ResultCallback3 initListener) {
        // Set before the config loads, so isInitialized is already true while init is still
        // running, and stays true if init later fails.
        initInfo = init;
        AlLog.i("====== 1.0 Init SDK: %s, %s, %s",
                getSdkVersion(), config.isDebug(), init.getValue());

        // 获取配置文件，然后获取 loginImpl
        configFetcher.getConfig(new ConfigInitListener(this, initListener));
    }

    public UserAgent getUserAgent() {
        return buildUserAgent();
    }

    /**
     * 释放登录监听器
     */
    public synchronized void clearLoginListener() {
        loginListener = null;
    }

    /**
     * 获取登录能力并初始化
     */
    public void fetchLoginImpl(@NonNull final ResultCallback3 callback) {
        if (!isInitialized()) {
            callback.onResult(80103L,
                    Res.getString(Res.string("m4399_login_error_not_init")));
            return;
        }

        if (callback == null) {
            AlLog.e("OnResultListener invalid, error code: %s", 2);
            return;
        }

        configFetcher.getCurrentConfig(new AlListener<ClientConfig>() {
            @Override
            public void onFinished(AlResult<ClientConfig> result) {
                if (result.success()) {
                    // 回收 config 对象
                    final ClientConfig config = result.data();
                    // recycle is called before the config reaches initLoginImpl, which may then
                    // advance it through nextP3rd.
                    config.recycle();
                    initLoginImpl(config, callback);
                } else {
                    callback.onResult(result.code(), result.message());
                }
            }
        });
    }

    /**
     * 获取当前运营商
     */
    @NonNull
    public PreLoginStatus3 getCarrierInfo() {
        // Without a selected client this returns a fixed status with code 80103; LoginImplSelector
        // reads isNewPhoneNo from it, including from that default.
        return loginImplSelector.getLoginImpl() != null ?
                loginImplSelector.getLoginImpl().getSession() : new PreLoginStatus3(80103L, "UN", 3, "");
    }

    /**
     * 执行登录操作
     */
    public void doLogin(@NonNull final Activity activity,
                        @NonNull final ResultCallback2 callback,
                        final LoginListener negotiation,
                        AuthPageConfig authPageConfig) {
        // No config means the default one, as in CuLoginManager.
        if (authPageConfig == null) {
            authPageConfig = new AuthPageConfig();
        }
        // The config is fetched only after every check passes; each failed check has already
        // notified the callback, except when the callback is null.
        if (checkLoginArgs(activity, callback, negotiation, authPageConfig)) {

            // 获取配置文件，然后获取 loginImpl
            configFetcher.getCurrentConfig(
                    new LoginResultListener(this, callback, activity, authPageConfig, negotiation));
        }
    }

    /**
     * 执行登录操作，使用空实现的账号协商监听器
     */
    public void login(@NonNull final Activity activity,
                      @NonNull final ResultCallback2 callback,
                      AuthPageConfig authPageConfig) {
        // The empty listener makes LoginExchanger report any multi-account answer as a failed
        // login.
        doLogin(activity, callback, new EmptyNegotiationListener(), authPageConfig);
    }

    /**
     * 执行一键登录授权结果处理
     */
    public void negotiateAccount(@NonNull final OneKeyLoginData user) {

        AlLog.d("======= Account Negotiation: %s", user);

        // Without a client the stored loginListener gets 100002; when that listener is null,
        // notifyLoginResult only logs.
        if (loginImplSelector.getLoginImpl() == null) {
            notifyLoginResult(loginListener, 100002L,
                    Res.getString(Res.string("m4399_login_error_object_dead")));
            return;
        }

        loginImplSelector.getLoginImpl().onError(user.getName());
    }

    public String getSdkAppId() {
        // initInfo is null before init, so this method and getSdkKey throw NullPointerException if
        // called earlier.
        return initInfo.getValue();
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSdkKey() {
        return initInfo.getSuffix();
    }

    /**
     * 获得具体的 SDK，多渠道中需要判断
     */
    public OneKeyClient getLoginImpl() {
        return loginImplSelector.getLoginImpl();
    }

    /**
     * 获得登录结果监听器
     */
    @NonNull
    public ResultCallback2 getLoginListener() {
        // Never returns null. With no stored listener it returns a fallback that only logs, so
        // results arriving after cleanup are dropped.
        return loginListener != null ? loginListener : new ResultCallback2() {
            @Override
            public void onResult(long code, String message, ChannelSnapshot channel) {
                AlLog.wtf("Why OnLoginFinishedListener is null?");
            }
        };
    }

    public cn.m4399.operate.OneKeyLoginManager getSdkStore() {
        return sdkStore;
    }

    @NonNull
    private final String traceId =
            Sign.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();
}
