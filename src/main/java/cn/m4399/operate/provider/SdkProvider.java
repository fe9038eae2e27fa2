/*
 * Singleton that holds the SDK's shared state and hands work to sub-providers: ConfigLoader for
 * configuration, UserProvider for the user, DeviceProvider for device ids, plus AntiManager,
 * CouponDelayManager, CommentManager, FabController and others. start() is the launch step. It
 * records the host activity, registers the page tracker, prepares device ids and notch data, then
 * loads config asynchronously and ends the OperateStep callback with success or the config error.
 * Most public methods pass straight through to these members. Nested classes keep the launch
 * activity, the list of open SDK pages and the web cookie and storage cleanup.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateStep;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.aga.anti.AntiManager;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.main.comment.CommentManager;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observer;

/**
 * SDK 服务类，底层数据和 API 封装，SDK 入口提供数据、状态管理。
 *
 */
public class SdkProvider extends OperateStep implements AlContext.PropertyContainer {

    /**
     * Worked example: "cn.m4399.operate" with "cn.m4399." removed gives "operate".
     */
    public static final String MODULE_NAME = "cn.m4399.operate".replace("cn.m4399.", "");
    //用来标识是否为测试环境
    public static final String SERVER_ENVIRONMENT_KEY = "server_environment_key";
    //用来标识对应的服务地址,同上
    public static final String SERVER_BRANCH_KEY = "server_branch_key";

    //标识对接FCM的环境
    public static final String FCM_ENVIRONMENT_KEY = "fcm_environment_key";

    //模拟游戏已安装的SM环境
    static final String GAME_MOCK_SM_KEY = "game_mock_sm_key";

    //游戏包名
    public static final String GAME_PACKAGE_NAME_KEY = "game_package_name_key";
    //标识支付域名
    public static final String PAY_API_ENV_KEY = "pay_api_env";


    /**
     * Logger shared by the package; AntiFraudProvider, GameBoxUdidProvider and UdidManager also
     * log through it.
     */
    static final JULLogger LOG = JUL.getLogger("Provider");

    /**
     * Built when the class loads, so every sub-provider in the constructor exists before start()
     * runs.
     */
    private final static SdkProvider INSTANCE = new SdkProvider();

    /**
     * In-memory flag, separate from the persisted "key_need_agree" that readNeedAgree() reads;
     * setNeedAgree() does not write that preference.
     */
    private boolean needAgree = true;

    private final ConfigLoader cache;
    private final UserProvider userProvider;
    private final DeviceProvider udidProvider;
    /**
     * Weak, so the singleton does not keep a destroyed activity alive. It stays null until
     * setActivity() first runs.
     */
    private WeakReference<Activity> activityRef;
    private final FabController fabController;
    private final AntiManager antiCheat;
    private final CouponDelayManager payProvider;
    private final NotchScreenHelper sessionProvider;
    private final CommentManager commentProvider;
    private final CloudGameCouponViewProvider couponProvider;

    /**
     * Set only after config loads successfully outside cloud mode. Before that, and in cloud mode,
     * it is null, which isTimeMachineForeground() treats as foreground.
     */
    private TimeMachine timeMachine;
    private final StartupFlow startupFlow = new StartupFlow();
    private final WebNav webNav = new WebNav();
    private final WebCache webCache = new WebCache();
    /**
     * Starts with a null host so getHostActivity() returns null rather than failing before
     * start().
     */
    private LaunchContext launchContext = new LaunchContext(null);

    private AlListener<Void> loginListener;
    private AlListener<Void> logoutListener;

    private OpeResultListener resultListener;

    public static SdkProvider getInstance() {
        return INSTANCE;
    }

    private SdkProvider() {
        cache = new ConfigLoader();
        udidProvider = new DeviceProvider();
        userProvider = new UserProvider();
        // FabController receives userProvider, so userProvider has to be built on the line above.
        fabController = new FabController(userProvider);
        antiCheat = new AntiManager();
        payProvider = new CouponDelayManager();
        sessionProvider = new NotchScreenHelper();
        commentProvider = new CommentManager();
        couponProvider = new CloudGameCouponViewProvider();
    }

    public static String getVersionName() {
        return "3.18.0".replace("-SNAPSHOT", "")
                + "." + 682;
    }

    @Override
    public void start(Activity activity) {
        // The activity is stored first so that getActivity() works inside the config callback
        // below. webNav.register() hooks lifecycle callbacks only on its first call.
        setActivity(activity);
        launchContext = new LaunchContext(activity);
        webNav.register(activity);

        // Device ids and notch data are prepared before the config request, whatever its outcome.
        udidProvider.init();
        sessionProvider.detectNotchAndSave();
        cache.init(new AlListener<ConfigModel>() {
            @Override
            public void onFinished(final AlResult<ConfigModel> response) {
                AlListener<Void> callback = getCallback();

                // Each branch calls the step callback exactly once. A failed load passes its error
                // on, wrapped as AlResult<Void>. In cloud mode, success is reported without
                // starting AntiManager, the downloader or the statistics timers.
                if (!response.success()) {
                    callback.onFinished(new AlResult<Void>(response));
                } else if (isForCloud()) {
                    callback.onFinished(AlResult.OK);
                } else {
                    antiCheat.init();
                    GameBoxDownloader gameBoxDownloader = new GameBoxDownloader();
                    gameBoxDownloader.fetchDownloadUrl();
                    ConfigModel.StatisticsConfig config = response.data().statistics;
                    App.foregroundTick(config.foregroundTime);
                    // A new TimeMachine replaces any left from an earlier start().
                    timeMachine = new TimeMachine(config.watcherTime);
                    callback.onFinished(AlResult.OK);
                }
            }
        });
    }

    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * The reference is replaced only for a different activity, so Res.displayMetrics runs once per
     * new activity and passing the same one again does nothing.
     */
    public void setActivity(Activity activity) {
        if (activityRef == null || activity != activityRef.get()) {
            activityRef = new WeakReference<>(activity);
            Res.displayMetrics(activity);
        }
    }

    public void setEncryptEnabled(boolean enabled) {
        udidProvider.setEncryptEnabled(enabled);
    }

    public String getBaseInfoJson() {
        return udidProvider.getBaseInfoJson();
    }

    public void login(Activity activity, AlListener<UserModel> listener) {
        userProvider.login(activity, listener);
    }

    public FabController getFabController() {
        return fabController;
    }


    public AntiManager getAntiCheat() {
        return antiCheat;
    }

    /**
     * Returns the same AntiManager object as getAntiCheat().
     */
    public AntiManager antiAddiction() {
        return antiCheat;
    }

    public CouponDelayManager getPayProvider() {
        return payProvider;
    }

    public CommentManager getCommentProvider() {
        return commentProvider;
    }

    public CloudGameCouponViewProvider getCouponProvider() {
        return couponProvider;
    }


    public void loadUser(String uid, String token, AlListener<UserModel> listener) {
        userProvider.loadUser(uid, token, listener);
    }

    public void setCloudToken(String cloudToken) {
        udidProvider.setCloudToken(cloudToken);
    }

    /**
     * Reads OperateCenter's config directly, so that config must already be set.
     */
    public boolean isForCloud() {
        return OperateCenter.getInstance().getConfig().isForCloud();
    }

    public LaunchContext getLaunchContext() {
        return launchContext;
    }

    public WebNav webNav() {
        return webNav;
    }

    public WebCache webCache() {
        return webCache;
    }

    public StartupFlow startupFlow() {
        return startupFlow;
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    /**
     * True while no TimeMachine exists, for example before config loads or in cloud mode.
     */
    public boolean isTimeMachineForeground() {
        return timeMachine == null || timeMachine.isForeground();
    }

    /**
     * Never returns null. With no user loaded it returns a new UserModel that is not stored in
     * userProvider, so callers use isUserValid() rather than a null check.
     */
    public UserModel getUser() {
        UserModel user = userProvider.user;
        if (user == null) {
            user = new UserModel();
        }
        return user;
    }

    public boolean readNeedAgree() {
        // Defaults to true when the preference was never written.
        return SdkPreference.get("key_need_agree", true);
    }

    public ConfigModel getConfig() {
        return cache.config;
    }

    public ChainedMap<String, String> getUidParams() {
        return udidProvider.getUidParams();
    }

    public ChainedMap<String, String> getRawParams(String rawUid) {
        return udidProvider.getRawParams(rawUid);
    }

    public String getUidPayload() {
        return udidProvider.getUidPayload();
    }

    public String getEncryptedUid() {
        return udidProvider.getEncryptedUid();
    }

    public void initDll() {
        udidProvider.sdkInfo.init();
        // Precondition: start() or setActivity() must have run, since activityRef is dereferenced
        // without a null check.
        DLL.initOperate(activityRef.get());
    }

    public void logout() {
        userProvider.logout();
    }

    public void updateUser(UserModel user) {
        userProvider.updateUser(user);
    }

    public void requestOauthByRefresh(String uid, String accessToken, String refreshToken,
                                      AlListener<OauthModel> listener) {
        userProvider.requestOauthByRefresh(uid, accessToken, refreshToken, listener);
    }

    public void saveUser(UserModel user) {
        userProvider.saveUser(user);
    }

    public boolean isUserValid() {
        UserModel user = userProvider.user;
        return user != null && user.isValid();
    }

    @Override
    public String deviceId() {
        // Implements AlContext.PropertyContainer by passing on DeviceProvider's identifier.
        return udidProvider.getIdentifier();
    }

    public String getDeviceModel() {
        return udidProvider.getDeviceModel();
    }

    public String getChannel() {
        return udidProvider.getChannel();
    }

    public String getUdid() {
        return udidProvider.getUdid();
    }

    public void setUdid(String udid) {
        udidProvider.setUdid(udid);
    }

    public void addUserObserver(Observer observer) {
        userProvider.addObserver(observer);
    }

    public void deleteUserObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    /**
     * Whether the Operate implementation has been loaded (see DLL.initOperate).
     */
    public boolean isOperateLoaded() {
        return DLLImplApk.singleton().getImplObject(IOperate.class) != null;
    }

    public boolean isAppContextReady(){
        return AlContext.appContext() != null;
    }

    public void setLoginListener(AlListener<Void> loginListener) {
        this.loginListener = loginListener;
    }

    public AlListener<Void> getLoginListener() {
        return loginListener;
    }

    public boolean isNeedAgree() {
        return needAgree;
    }

    public void setNeedAgree(boolean needAgree) {
        this.needAgree = needAgree;
    }

    public void refreshUser(AlListener<UserModel> listener) {
        userProvider.refresh(listener);
    }

    public AlListener<Void> getLogoutListener() {
        return logoutListener;
    }

    public void setLogoutListener(AlListener<Void> logoutListener) {
        this.logoutListener = logoutListener;
    }

    public OpeResultListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(OpeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public long getLastUpdateTime() {
        return userProvider.lastUpdateTime;
    }

    /**
     * The activity the SDK was started with.
     */
    public static class LaunchContext {
        /**
         * Weak, so getHostActivity() returns null once the activity is collected or when the
         * context was built with null.
         */
        private final WeakReference<Activity> hostRef;

        LaunchContext(Activity host) {
            hostRef = new WeakReference<>(host);
        }

        public Activity getHostActivity() {
            return hostRef.get();
        }
    }

    /**
     * The prompts shown one after another once a user has logged in: notices, the VIP notice, the
     * coupon popups and last the startup ad (StartupAdHelper.showAd), which calls proceed() when
     * it is done. No step follows the startup ad, so proceed() has nothing left to start.
     */
    public static class StartupFlow {
        public void proceed() {
        }
    }

    /**
     * The SDK pages (OperateActivity: login, bind phone and other web pages) open over the game.
     */
    public static class WebNav extends ActivityLifecycle {
        /**
         * Open OperateActivity instances in creation order; popPage() treats the last entry as the
         * top page.
         */
        private final LinkedList<WeakReference<Activity>> pages = new LinkedList<>();
        /**
         * Guards against registering the same callbacks twice when start() runs again.
         */
        private boolean registered;

        void register(Activity activity) {
            if (!registered) {
                activity.getApplication().registerActivityLifecycleCallbacks(this);
                registered = true;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only OperateActivity instances are tracked; the game's own activities are ignored.
            if (activity instanceof OperateActivity) {
                pages.add(new WeakReference<>(activity));
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removes the destroyed activity and any entries whose activity has been collected, so
            // dead references do not pile up.
            for (Iterator<WeakReference<Activity>> it = pages.iterator(); it.hasNext(); ) {
                Activity page = it.next().get();
                if (page == null || page == activity) {
                    it.remove();
                }
            }
        }

        /**
         * Closes the SDK page on top, if one is open and not closing already.
         */
        public void popPage() {
            // Only the last entry is checked. If its activity was collected, nothing is closed,
            // even if older pages are still open.
            Activity top = pages.isEmpty() ? null : pages.getLast().get();
            // isFinishing() keeps finish() from being called on a page that is already closing.
            if (top != null && !top.isFinishing()) {
                top.finish();
            }
        }
    }

    /**
     * The browser data of the SDK web pages: cookies and web storage, which hold the web login.
     */
    public static class WebCache {
        public void clear() {
            CookieManager cookieManager = CookieManager.getInstance();
            // removeAllCookies(null) runs asynchronously with no callback; flush() then writes the
            // cookie store to persistent storage.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            // Clears web storage data such as localStorage for all origins.
            WebStorage.getInstance().deleteAllData();
        }
    }
}
