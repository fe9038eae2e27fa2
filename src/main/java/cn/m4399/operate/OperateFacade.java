/*
 * Static entry points that the game calls into the SDK. Nearly every method first runs the private
 * check helpers, which log an error and return false on failure, and only then posts the work to
 * the Activity's UI thread or hands it to a feature class. Shared state is read from the
 * SdkProvider singleton (stored activity, server config, user validity) and from OperateCenter.
 * Most methods return early while isInited is false, so initGlobal's initialization has to finish
 * first. Failed checks mostly return silently after logging; only login, loginAlternate, recharge
 * and the account login or register calls report a code to their listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.api.DLCSku;
import cn.m4399.operate.api.DLCSkuState;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.dll.DLL;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.dll.DLLTrack;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.main.authenticate.Authenticator;
import cn.m4399.operate.main.share.SharePresenter;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.List;
import java.util.Map;

/**
 * The main entrance of the operate platform SDK
 */
public class OperateFacade {

    /**
     * Initialize game global settings.
     *
     * @param ctx    Activity
     * @param config Config global configurations for SDK.
     * @param l      listener callback to notice init result
     */
    public static void initGlobal(final Activity ctx, final OperateConfig config, OperateCenter.OnInitGlobalListener l) {
        // Checks run in order, and the first failure logs and returns without touching the
        // listener. A null config, empty game key or null listener therefore produces no callback.
        if (!checkActivity(ctx)) return;
        if (!checkNotNull(config, "OpeConfig config")) return;
        if (!checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")) return;
        if (!checkNotNull(l, "OperateCenter.OnInitGlobalListener listener")) return;
        // The end of init is told to the listener OperateCenter holds (OperateInitializer).
        OperateCenter.getInstance().globalListener = l;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do init in UI thread
                OperateInitializer.startInitialize(ctx, config);
            }
        });
    }

    /**
     * Login account
     *
     * @param ctx Activity
     * @param l   listener callback to notice login result
     */
    public static void login(final Activity ctx, final OperateCenter.OnLoginFinishedListener l) {
        // The listener is checked first because the failure paths below report through it; if it
        // is null, nothing else happens.
        if (!checkNotNull(l, "OperateCenter.OnLoginFinishedListener")) return;

        if (!checkActivity(ctx) || !isInited()) {
            // An invalid activity or unfinished init is reported synchronously on the caller's
            // thread as false with code 21 and an empty User.
            l.onLoginFinished(false, 21, new User());
            return;
        }

        // If a valid account logged in within the last 3 seconds, return it immediately.
        if (checkUserValid() && System.currentTimeMillis() - getProvider().getLastUpdateTime() < 3 * 1000) {
            // Worked case: last update at 1,000,000 ms and now at 1,002,500 ms gives 2,500, which
            // is under 3,000, so the current user is returned with code 16 and no login flow
            // starts. At 1,003,000 ms the difference is exactly 3,000 and falls through to a full
            // login.
            l.onLoginFinished(true, 16, getCurrentUser());
            return;
        }

        // The activity is stored in SdkProvider before the flow starts. logout, sendMessage and
        // the upgrade methods take their activity from SdkProvider rather than from an argument.
        SdkProvider.getInstance().setActivity(ctx);
        ctx.runOnUiThread(new LoginRunnable(ctx, l));
    }

    /**
     * Alternate login, the result is delivered to the listener
     *
     * @param ctx Activity
     * @param l   listener callback to notice login result
     */
    public static void loginAlternate(final Activity ctx, final OperateCenter.OnLoginFinishedListener l) {
        if (!checkNotNull(l, "OperateCenter.OnLoginFinishedListener")) return;

        if (!checkActivity(ctx) || !isInited()) {
            l.onLoginFinished(false, 21, new User());
            return;
        }

        // Unlike login, this path has no recent-login shortcut and does not store the activity in
        // SdkProvider.
        ctx.runOnUiThread(new OpenLoginRunnable(ctx, l));
    }

    /**
     * logout manually
     */
    public static void logout() {
        // logout has no activity argument and uses the one stored in SdkProvider; if that is
        // missing or finishing, it returns silently.
        final Activity ctx = SdkProvider.getInstance().getActivity();
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The only work posted here is turning the floating control off through
                // AccountApi.
                AccountApi.setFloatingEnabled(false);
            }
        });
    }

    /**
     * {@code true} whether user has logged in.
     */
    public static boolean isUserLoggedIn() {
        // Requires both init and a valid user. It calls the provider directly, so an invalid user
        // is not logged, although isInited still logs when init is missing.
        return isInited() && getProvider().isUserValid();
    }

    /**
     * Get the current logged in user; return an empty user if SDK is not inited
     *
     * @return user object (User)
     */
    public static User getCurrentUser() {
        // Returns a new empty User instead of null, so callers can read fields without a null
        // check.
        if (!isInited()) {
            return new User();
        }

        return AccountApi.getCurrentUser();
    }

    /**
     * Purchase
     *
     * @param ctx       Activity
     * @param rechargeC recharging params.
     * @param l         listener callback to notice recharge result
     */
    public static void recharge(final Activity ctx, final Map<String, String> rechargeC,
                                final OperateCenter.OnRechargeFinishedListener l) {
        // The listener may be null here; in that case the not-initialized failure is silent.
        // Otherwise it gets false, code 49 and a message.
        if (!checkActivity(ctx) || !isInited()) {
            if (l != null) {
                l.onRechargeFinished(false, 49,
                        "Cloud pay failed: SDK had not init!");
            }
            return;
        }

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The recharge params map and listener are handed to PayDispatch without further
                // checks.
                PayDispatch.getInstance()
                        .startCloudRecharge(ctx, rechargeC, l);
            }
        });
    }

    /**
     * Quit game
     *
     * @param ctx Activity
     * @param l   listener callback to notice quit game result
     */
    public static void quitGame(final Activity ctx, final OperateCenter.OnQuitGameListener l) {
        // Activity and init are checked before the listener, so failing those checks leaves only a
        // log entry.
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }
        if (!checkNotNull(l, "OperateCenter.OnQuitGameListener")) return;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If a plugin implementation of IOperate is loaded, it decides the quit. Any
                // Throwable from it falls back to QuitGame.exit, and the failure is recorded on
                // the same track. With no plugin, QuitGame.exit runs directly.
                IOperate plugin = DLLImplApk.singleton().getImplObject(IOperate.class);
                if (plugin != null) {
                    DLLTrack track = DLL.onInvokeStart("quitGame");
                    try {
                        plugin.shouldQuitGame(ctx, l);
                        DLL.onInvokeEnd(track, AlResult.OK);
                    } catch (Throwable e) {
                        // The fallback exit runs before the failure is recorded, so the quit flow
                        // is not held up by tracking.
                        QuitGame.exit(ctx, l);
                        DLL.onInvokeEnd(track, "quitGame", e);
                    }
                } else {
                    QuitGame.exit(ctx, l);
                }
            }
        });
    }

    /**
     * Show the share panel.
     *
     * @param ctx Activity
     */
    public static void share(final Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        // Sharing also requires a logged-in user; without one, the call only logs.
        if (!checkUserValid()) return;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharePresenter.showShareDialog(ctx);
            }
        });
    }

    /**
     * Jump to user center.
     *
     * @param ctx Activity
     */
    public static void showUserCenter(final Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        if (!checkUserValid()) return;

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user center is opened through SdkProvider's comment provider.
                SdkProvider.getInstance().getCommentProvider().openComment(ctx);
            }
        });
    }

    public static void upgradeInGameBox(Activity ctx, OpeResultListener listener) {
        if (!checkActivity(ctx) || !checkNotNull(listener, "OperateCenter.upgradeInGameBox listener") ||
                !isInited()) {
            return;
        }

        // Runs on the caller's thread; unlike most methods here, nothing is posted to the UI
        // thread.
        UpdateChecker.checkUpdate(ctx, listener);
    }

    public static void checkUpgrade(Activity ctx, final UpgradeProgress<UpgradeInfo> p) {
        if (!checkActivity(ctx) ||
                !checkNotNull(p, "UpgradeProgress<UpgradeInfo> progress") || !isInited()) {
            return;
        }

        // When the server config turns on auto update (the SDK checks by itself), the progress
        // receives code 199 with a localized message, and the local source is not checked.
        if (getProvider().getConfig().update.autoUpdate) {
            String msg = Res.getString(Res.string("m4399_ope_upd_check_error_customized_disabled"));
            p.onFinished(199, msg,
                    new UpgradeModel().setCode(199).setMessage(msg));
            return;
        }

        UpgradeManager.checkLocalSource(p);
    }

    /**
     * Upgrade game
     */
    public static void upgradeGame(UpgradeInfo gui, UpgradeProgress<Void> p) {
        // Checks the activity stored in SdkProvider instead of an argument. The cast below throws
        // ClassCastException for any UpgradeInfo that is not an UpgradeModel.
        if (!checkActivity(getProvider().getActivity()) ||
                !checkNotNull(gui, "GameUpgradeInfo gui") ||
                !checkNotNull(p, "AlProgress<Void> progress") ||
                !isInited()) {
            return;
        }

        UpgradeManager.download((UpgradeModel) gui, p);
    }

    /**
     * Same guards as upgradeGame, but the model goes to UpgradeManager.install.
     */
    public static void downloadUpgrade(UpgradeInfo gui, UpgradeProgress<Void> p) {
        if (!checkActivity(getProvider().getActivity()) ||
                !checkNotNull(gui, "GameUpgradeInfo gui") ||
                !checkNotNull(p, "UpgradeProgress<Void> progress") ||
                !isInited()) {
            return;
        }

        UpgradeManager.install((UpgradeModel) gui, p);
    }

    /**
     * Every game box opener uses the same trace resource string; they differ only in the builder
     * method that selects the target.
     */
    public static void openGameBoxFrom(Activity ctx, int code, String extra) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .withActivityDetail(code, extra)
                .launchOnUiThread(ctx);
    }

    public static void openGameBoxDefault(Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .withCoupon("").launchOnUiThread(ctx);
    }

    public static void openGameBoxByName(Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        // The gift action name comes from the server config, not from the caller.
        String noticeName = getProvider().getConfig().gamebox.giftAction;
        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .withGift(noticeName)
                .launchOnUiThread(ctx);
    }

    public static void openForum(final Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        // With forums turned off in config, a toast is shown on the UI thread instead of launching
        // anything.
        if (!getProvider().getConfig().gamebox.hasForums) { // App config off
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx,
                            Res.getString(Res.string("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                    .forumPage()
                    .launchOnUiThread(ctx);
        }
    }

    public static void openForumWithCode(final Activity ctx, int code) {
        if (!getProvider().getConfig().gamebox.hasForums) { // App config off
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx,
                            Res.getString(Res.string("m4399_ope_main_game_have_no_forum")),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The numeric forum id is converted to a string and passed to withTool with the
            // caller's code and the fixed key "extra_main_api".
            String di = String.valueOf(getProvider().getConfig().gamebox.forumsId);
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                    .withTool(code, di, "extra_main_api")
                    .launchOnUiThread(ctx);
        }
    }

    public static void openGameBoxHome(final Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        // A boxId of zero or less is treated as unavailable and shows a toast instead.
        if (getProvider().getConfig().gamebox.boxId <= 0) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx,
                            Res.getString(Res.string("m4399_ope_main_empty_no_inited")),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                    .withQa()
                    .launchOnUiThread(ctx);
        }
    }

    /**
     * This is the only opener that calls launch rather than launchOnUiThread, and it runs no guard
     * checks first.
     */
    public static void openGameBoxLite(Activity ctx) {
        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .launch(ctx);
    }

    public static void openGameBoxFull(Activity ctx) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        new GameBoxIntentBuilder()
                .withGameDetails()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .launchOnUiThread(ctx);
    }

    /**
     * Uses the activity stored in SdkProvider. The message and listener are forwarded to
     * ActionHelper on the UI thread.
     */
    public static void sendMessage(final String msg, final OpeResultListener l) {
        final Activity ctx = SdkProvider.getInstance().getActivity();
        if (!isInited() || !checkActivity(ctx)) {
            return;
        }

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionHelper.requestActionModel(msg, l);
            }
        });
    }

    /**
     * Passes straight through to ActionHelper with no init check, returning its int result.
     */
    public static int parseIntentResult(String channel, Intent data) {
        return ActionHelper.launchIntent(channel, data);
    }

    public static void bindPhone(final Activity ctx, final OpeResultListener l) {
        if (!checkActivity(ctx) || !isInited()) {
            return;
        }

        if (!checkUserValid()) return;
        if (!checkNotNull(l, "bindPhone OpeResultListener listener")) return;

        // The listener is both stored on the provider and passed directly to SafeBindPhone.
        getProvider().setResultListener(l);

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SafeBindPhone.bindPhone(ctx, l);
            }
        });
    }

    public static void bindPhoneState(final OpeResultListener l) {
        if (!isInited()) {
            return;
        }

        if (!checkUserValid()) return;
        if (!checkNotNull(l, "bindPhoneState OpeResultListener listener")) return;

        // Needs no activity and runs on the caller's thread after the init, user and listener
        // checks.
        SafeBindPhone.checkBindStatus(l);
    }

    public static void openExtension(final Activity act, final Map<String, String> mp) {
        if (!checkActivity(act) || !isInited()) {
            return;
        }
        if (!checkUserValid()) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComplaintHelper.showReportDialog(act, mp);
            }
        });
    }

    /**
     * go to UserCenter 已经验证过登录
     */
    public static void openAccountCenter(final Activity activity) {

        // Checks run in the order init, user, activity. The account entry is shown by calling the
        // fab controller's onActivityResumed for this activity.
        if (!isInited() || !checkUserValid() || !checkActivity(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkProvider.getInstance().getFabController().onActivityResumed(activity);
            }
        });
    }

    public static void authenticate(final Activity activity, final OpeResultListener l) {
        if (!checkActivity(activity) || !isInited()) {
            return;
        }
        if (!checkUserValid()) return;
        if (!checkNotNull(l, "authenticate OpeResultListener listener")) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new Authenticator is created for each call; no instance is shared between
                // calls.
                Authenticator authenticator = new Authenticator();
                authenticator.start(activity, l);
            }
        });
    }

    public static View createAuthView(final Activity a, final String gameBoxToken,
                                      final OpeResultListener kicked, final OpeResultListener alreadyVerified) {
        // Returns null on any failed check, so callers must handle a null view; otherwise the view
        // comes from the coupon provider.
        if (!checkActivity(a) || !isInited()) {
            return null;
        }
        // 检查 token 是否为 null
        if (!checkNotNull(gameBoxToken, "authenticate gameBoxToken")) return null;
        if (!checkNotNull(kicked, "authenticate OpeResultListener kickOutListener")) return null;
        if (!checkNotNull(alreadyVerified, "authenticate OpeResultListener verifyListener")) return null;

        return SdkProvider.getInstance().getCouponProvider()
                .getView(a, gameBoxToken, kicked, alreadyVerified);
    }

    public static void refreshCoupon() {
        // Runs with no init or activity checks.
        SdkProvider.getInstance().getCouponProvider().refreshCouponView();
    }

    /**
     * 开放对外的接口
     *
     * @param activity activity
     * @param config   config
     */
    public static void initSdk(Activity activity, final OperateConfig config, OpeResultListener l) {
        // A null config and an invalid activity log the same message. The listener is not called
        // in either case.
        if (config == null || !checkActivity(activity)) {
            Log.e(SdkProvider.MODULE_NAME, "OperateConfig cannot be null");
            return;
        }

        // The config is stored on OperateCenter before the protocol is shown, and no isInited
        // check applies here.
        OperateCenter.getInstance().setConfig(config);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameProtocolManager.show(activity, config, l);
            }
        });
    }

    /**
     * 对外提供登录
     *
     * @param accId 账号
     * @param pwd   密码
     */
    public static void loginWithAccount(String accId, String pwd, OpeResultListener l) {
        // When init has finished and a listener is given, the credentials go to
        // OperateManager.submitActivityCode. When init has not finished and a listener is given,
        // it gets code 5 with the not-initialized string.
        if (isInited() && checkNotNull(l, "authenticate OpeResultListener listener")) {
            OperateManager.getInstance().submitActivityCode(accId, pwd, l);
        } else {
            l.onResult(5, Res.getString(Res.string("m4399_login_error_not_init")));
        }
    }

    /**
     * 对外提供注册
     *
     * @param accId 账号
     * @param pwd   密码
     */
    public static void registerAccount(String accId, String pwd, OpeResultListener l) {
        // Same pattern as loginWithAccount, but the credentials go to
        // OperateManager.submitGameBoxCode.
        if (isInited() && checkNotNull(l, "authenticate OpeResultListener listener")) {
            OperateManager.getInstance().submitGameBoxCode(accId, pwd, l);
        } else {
            l.onResult(5, Res.getString(Res.string("m4399_login_error_not_init")));
        }
    }

    /**
     * 使用游戏中心
     */
    public static void openGameMall(OpeResultListener l) {
        if (!isInited() || !checkNotNull(l, "useGameMall OpeResultListener listener")) {
            return;
        }
        // Only registers the listener with CouponManager; no screen is opened here.
        CouponManager.getInstance().setResultListener(l);
    }

    /**
     * 开发微信模块
     *
     * @param activity    activity
     * @param weChatNumId weChatNumId
     * @param l           l
     */
    public static void startWechat(Activity activity, String weChatNumId, OpeResultListener l) {
        // Checks run in the order init, user, activity, then id and listener. The jump itself runs
        // on the caller's thread through ActionHelper.
        if (!isInited() || !checkUserValid() || !checkActivity(activity)) {
            return;
        }
        if (!checkNotEmpty(weChatNumId, "startWechat name")) return;
        if (!checkNotNull(l, "startWechat OpeResultListener")) return;

        ActionHelper.jumpWechat(activity, weChatNumId, l);
    }

    /**
     * 开发微博模块
     *
     * @param activity    activity
     * @param weChatNumId weChatNumId
     */
    public static void startWeibo(Activity activity, String weChatNumId, OpeResultListener l) {
        if (!isInited() || !checkUserValid() || !checkActivity(activity)) {
            return;
        }
        // Same guard order as startWechat, ending in ActionHelper.jumpWeibo.
        if (!checkNotEmpty(weChatNumId, "startWeibo uid")) return;
        if (!checkNotNull(l, "startWeibo OpeResultListener")) return;

        ActionHelper.jumpWeibo(activity, weChatNumId, l);
    }

    /**
     * DLC query sku list
     *
     * @param l A callback to receive DLC sku list which contains sku.
     */
    public static void querySkuList(OpeDataListener<List<DLCSku>> l) {
        // The three DLC calls each require init, a valid user and a non-null listener. Any failed
        // check returns without a callback.
        if (!isInited() || !checkUserValid()) {
            return;
        }
        if (!checkNotNull(l, "querySkuList OpeDataListener<List<DLCSku>>")) return;

        DlcFetcher.fetchDlcSkus(l);
    }

    /**
     * DLC purchase
     *
     * @param skuId     Sku ID
     * @param channelId Which channel
     * @param l         A callback to receive purchase result
     */
    public static void purchase(String skuId, String channelId, OpeResultListener l) {
        if (!isInited() || !checkUserValid()) {
            return;
        }
        if (!checkNotNull(l, "purchase OpeResultListener")) return;

        // skuId and channelId are forwarded without validation.
        DlcRechargeLauncher.launch(skuId, channelId, l);
    }

    /**
     * Get sku purchased state to know whether charged or not.
     *
     * @param skuIdList Sku Id list to query.
     * @param l         A callback to receive results.
     */
    public static void querySkuState(List<String> skuIdList, OpeDataListener<List<DLCSkuState>> l) {
        if (!isInited() || !checkUserValid()) {
            return;
        }
        if (!checkNotNull(l, "querySkuState OpeDataListener<List<DLCSkuState>>")) return;

        // The id list is forwarded as given, including null or empty.
        DlcPurchase.queryPurchased(skuIdList, l);
    }

    /**
     * AlChecker decides validity; the single log message covers both the null and the finishing
     * case.
     */
    private static boolean checkActivity(Activity ctx) {
        final boolean valid = AlChecker.isActivityValid(ctx);
        if (!valid) {
            Log.e(SdkProvider.MODULE_NAME, "Activity cannot be null or isFinishing");
        }

        return valid;
    }

    /**
     * The log line is the caller's label plus a suffix, for example "bindPhone OpeResultListener
     * listener cannot be null".
     */
    private static boolean checkNotNull(Object reference, String message) {
        final boolean valid = reference != null;
        if (!valid) {
            Log.e(SdkProvider.MODULE_NAME, message + " cannot be null");
        }

        return valid;
    }

    private static boolean checkNotEmpty(String reference, String message) {
        // TextUtils.isEmpty treats both null and a zero-length string as empty.
        final boolean valid = !TextUtils.isEmpty(reference);
        if (!valid) {
            Log.e(SdkProvider.MODULE_NAME, message + " cannot be empty");
        }

        return valid;
    }

    /**
     * Public, and logs an error on every call while init is unfinished, so polling before init
     * writes one log entry per call.
     */
    public static boolean isInited() {
        final boolean inited = OperateInitializer.isInitialized();
        if (!inited) {
            Log.e(SdkProvider.MODULE_NAME,
                    SdkProvider.MODULE_NAME + " not inited");
        }

        return inited;
    }

    /**
     * Reads only SdkProvider's user state and does not check init, which is why callers run
     * isInited before it.
     */
    private static boolean checkUserValid() {
        final boolean valid = getProvider().isUserValid();
        if (!valid) {
            Log.e(SdkProvider.MODULE_NAME,
                    SdkProvider.MODULE_NAME + " User not Valid");
        }

        return valid;
    }

    private static SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }
}
