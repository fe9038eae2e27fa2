/*
 * Drives SDK startup as a static state machine with three states: idle, initializing and
 * initialized. startInitialize refuses a call while a run is in progress, answers a repeat call
 * for the same game key and activity with the current user, and otherwise runs a chain of startup
 * tasks. After the chain succeeds the flow goes lint check, upgrade check, maintenance notice, pad
 * check and login, each step moving on from a callback or a dialog dismissal rather than by
 * returning. Listeners hear the outcome through notifyInitListener, and finishInitialize makes
 * sure the initialized state is set and announced once.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.CacheInitializer;
import cn.m4399.operate.LogInitializer;
import cn.m4399.operate.NativeLoader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayNotifyConfig;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.SessionWatchdog;
import cn.m4399.operate.StartupTaskChain;
import cn.m4399.operate.User;
import cn.m4399.operate.account.LoginInterceptHelper;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.flavor.pad.PadCheckLauncher;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

public class OperateInitializer {

    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;

    /**
     * Shared by all entry points; only startInitialize, finishInitialize and the cloud branch of
     * onInitConfigError change it.
     */
    protected static int state = STATE_IDLE;

    static {
        // Static initializers run in textual order, so logging is set up before the logger field
        // below is created.
        AlContext.initLog(SdkProvider.MODULE_NAME, "release");
    }

    public static JULLogger logger = JUL.getLogger("Initialize");

    public static boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    public static void finishInitialize(boolean logged, User user) {
        // A second finish is ignored, so listeners are not told twice when more than one path
        // reaches here.
        if (isInitialized()) {
            return;
        }
        state = STATE_INITIALIZED;
        notifyInitListener(logged, user);
    }

    public static void startInitialize(Activity activity, final OperateConfig config) {
        if (state == STATE_INITIALIZING) {
            JUL.sLog.v(SdkProvider.MODULE_NAME + " is initializing, refuse this time!!!");
            return;
        } else if (state == STATE_INITIALIZED) {
            // Already initialized: only a call with the same game key and the same activity hash
            // is answered from the cached user; any other call falls through and reruns the whole
            // chain.
            String gameKey = SdkProvider.getInstance().getConfig().gameKey;
            JUL.sLog.v("{0}: {1} had initialized, while current is {2}",
                    SdkProvider.MODULE_NAME,
                    gameKey, config.getGameKey());
            if (gameKey.equals(config.getGameKey())
                    && activity.hashCode() == SdkProvider.getInstance().getActivity().hashCode()) {
                SdkProvider.getInstance().setActivity(activity);

                UserModel ifPresent = SdkProvider.getInstance().getUser();
                notifyInitListener(ifPresent.isValid(), ifPresent.toUser());
                return;
            }
        }
        // Set before the chain starts so that a call arriving while it runs is refused.
        state = STATE_INITIALIZING;

        runInitializeChain(activity, config);
    }

    private static void runInitializeChain(final Activity activity, final OperateConfig config) {
        // The chain's three outcomes map onto the rest of startup: success goes on to the checks,
        // interruption finishes with an empty user, failure goes to config error handling.
        StartupTaskChain chain = new StartupTaskChain() {
            @Override
            public void onSucceeded() {
                runChecksAndInit(activity, config);
            }

            @Override
            public void onInterrupted() {
                OperateInitializer.finishInitialize(false, new User());
            }

            @Override
            public void onFailed() {
                onInitConfigError(config);
            }
        };
        // Tasks are added in this order and all run with the same activity and config; the
        // provider is added last.
        chain.addTask(SdkInitializer.getInstance());
        chain.addTask(new LogInitializer(config.isDebugEnabled()));
        chain.addTask(new CacheInitializer());
        chain.addTask(new NativeLoader());
        chain.addTask(new PayNotifyConfig());
        chain.addTask(SdkProvider.getInstance());

        chain.runTasks(activity, config);
    }

    private static void runChecksAndInit(Activity activity, final OperateConfig config) {
        // 进行兼容性检测
        if (config.isCheckEnable() && !config.isForCloud()) {
            new SdkLint(activity.getApplicationContext(),
                    config.isDebugEnabled(),
                    SdkProvider.getInstance().getConfig().prompt).runLint(activity);
        } else {
            logger.v("Example OPERATE WARNING: sdk checker disabled, check developer guide " + "carefully...");
        }

        // 对于云游，直接标记初始化完成
        if (config.isForCloud()) {
            finishInitialize(false, new User());
        } else {
            checkUpgrade(activity, SdkProvider.getInstance().getConfig());
            // The operate module is initialized when the builtin implementation is preferred or
            // when it is not loaded yet.
            if (DLL.prefBuiltinImpl() || !SdkProvider.getInstance().isOperateLoaded()) {
                DLL.initOperate(activity);
            }
        }
    }

    private static void onInitConfigError(OperateConfig config) {
        if (config.isForCloud()) {// 云游情况的配置失败，仅仅提示失败，并允许重试
            ActivityExt.toast(Res.string("m4399_ope_pay_cloud_error_init"));
            // Going back to idle instead of calling finishInitialize leaves startInitialize free
            // to run again; listeners still hear a failure.
            state = STATE_IDLE;
            notifyInitListener(false, new User());
        } else {// 其他情况使用统一的提示，并强制退出游戏
            ActivityExt.toast(Res.string("m4399_ope_init_config_error"));
            // Startup is marked finished with a failed status before the app is forced to quit.
            OperateInitializer.finishInitialize(false, new User());
            App.forceQuit(SdkProvider.getInstance().getActivity());
        }
    }

    private static void notifyInitListener(boolean status, User user) {
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(status, user);
    }

    /*
     *CheckUpgrade
     **/
    private static void checkUpgrade(Activity activity, ConfigModel model) {
        // The upgrade check is skipped when the switch is off or gameForce is set; only
        // switched=true with gameForce=false asks UpgradeManager, whose listener then comes back
        // to showMaintainOrContinue.
        if (!model.update.switched || model.update.gameForce) {
            showMaintainOrContinue(activity, model);
            return;
        }

        UpgradeManager.checkUpgrade(new UpgradeCheckListener(activity, model));
    }

    /*
     *Maintain
     **/
    static void showMaintainOrContinue(Activity activity, ConfigModel model) {
        // Maintenance is shown only when both the switch and the state are on; in every other case
        // startup moves straight on.
        if (!model.maintain.switched || !model.maintain.state) {
            initPadThenProceed(activity);
            return;
        }

        MaintainDialog dialog = new MaintainDialog(activity,
                model.maintain.url,
                model.maintain.title,
                model.maintain.cancelable);

        // Startup continues only once the dialog is dismissed, by a close button or by the page's
        // bridge.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                initPadThenProceed(activity);
            }
        });

        dialog.show();
    }

    private static void initPadThenProceed(final Activity activity) {
        PadCheckLauncher.launchCheck(activity, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> ignored) {
                // Once the pad check reports back, with its result ignored, login is checked, the
                // session watchdog is started and, if pay is switched on, PayDispatch is released.
                checkLoginState(activity);
                new SessionWatchdog().start();
                if (SdkProvider.getInstance().getConfig().pay.switched) {
                    PayDispatch.getInstance().release();
                }
            }
        });
    }

    private static void checkLoginState(final Activity activity) {
        SdkProvider.getInstance().login(activity, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // Only a user that is not valid finishes startup here, with a false status,
                // followed by the login intercept dialog; a valid user is not handled in this
                // callback.
                if (!result.data().isValid()) {
                    finishInitialize(false, new User());
                    LoginInterceptHelper.showInterceptDialog(activity);
                }
            }
        });
    }
}
