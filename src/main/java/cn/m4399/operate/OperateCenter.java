package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.spi.IGameStore;
import cn.m4399.operate.support.AlChecker;

import java.util.Map;

/**
 * One Agent to process the operations of all Mod such as login, pay, switch account and so on.
 *
 * @see IOperate
 */
public class OperateCenter {
    /**
     * Created lazily, once, by getInstance.
     */
    private static OperateCenter instance;

    OnInitGlobalListener globalListener;
    private IGameStore gameStore;
    /**
     * Null until setConfig runs; setServer and Order depend on that null state.
     */
    private OperateConfig config;

    private OperateCenter() {
    }

    public static OperateCenter getInstance() {
        // Locking the class makes the lazy creation produce a single instance even when first
        // calls race.
        synchronized (OperateCenter.class) {
            if (instance == null) {
                instance = new OperateCenter();
            }
        }
        // Read outside the lock; it is never reset after being set, so this returns the created
        // instance.
        return instance;
    }

    /**
     * Get version of Sdk.
     *
     * @return A string about its version.
     */
    public static String getVersion() {
        return SdkProvider.getVersionName();
    }

    /**
     * Use an activity code.
     *
     * @param activityId The activity id.
     * @param code       The code the user provides.
     * @param listener   The listener for the result.
     */
    public static void useActivityCode(@NonNull String activityId, @NonNull String code,
                                       @Nullable OpeResultListener listener) {
        // Activity codes go through OperateFacade.loginWithAccount, with the listener passed
        // through unchanged.
        OperateFacade.loginWithAccount(activityId, code, listener);
    }

    /**
     * Use a gift code.
     *
     * @param giftId   Identify gift.
     * @param code     The code the user provides.
     * @param listener Listener for using gift code.
     */
    public static void useGiftCode(@NonNull String giftId, @NonNull String code,
                                   @Nullable OpeResultListener listener) {
        // Gift codes go through OperateFacade.registerAccount, with the listener passed through
        // unchanged.
        OperateFacade.registerAccount(giftId, code, listener);
    }

    /**
     * Logs rather than throws, so callers return silently on a null or finishing activity.
     */
    private static boolean checkActivity(Activity activity) {
        boolean isValid = AlChecker.isActivityValid(activity);
        if (!isValid) {
            Log.e(SdkProvider.MODULE_NAME, "Activity cannot be null or isFinishing");
        }
        return isValid;
    }

    public OperateConfig getConfig() {
        return config;
    }

    /**
     * No validation; a null config makes setServer return early and makes new Orders default to no
     * excess.
     */
    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /**
     * Initializing the service-related logic.
     *
     * @param activity The activity used to initialize the SDK.
     * @param listener The listener for the result of {@code init} operation.
     * @see OnInitGlobalListener
     * @see OperateConfig
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        // Kept so getOnInitGlobalListener can return it later; it is overwritten by every init
        // call.
        globalListener = listener;
        // Passes whatever config was set earlier; calling init before setConfig passes null.
        OperateFacade.initGlobal(activity, getConfig(), listener);
    }

    /**
     * Set store of game to mod.
     *
     * @param gameStore gameStore
     */
    public void setGameStore(IGameStore gameStore) {
        this.gameStore = gameStore;
    }

    /**
     * Verify that there is a game store.
     *
     * @return true if it exists, otherwise false
     */
    public boolean hasGameStore() {
        return gameStore != null;
    }

    /**
     * Get game store of game.
     *
     * @return gameStore
     */
    public IGameStore getGameStore() {
        return gameStore;
    }

    /**
     * Upgrade in the game box.
     *
     * @param activity The context activity.
     * @param listener Listener for method calls.
     */
    public void upgradeInGameBox(Activity activity, OpeResultListener listener) {
        OperateFacade.upgradeInGameBox(activity, listener);
    }

    /**
     * Check the current game version.
     *
     * @param activity The context for this operation.
     * @param listener The listener for the result of the check.
     * @see #doDownload
     * @see #doInstall
     */
    public void doCheck(Activity activity, UpgradeProgress<UpgradeInfo> listener) {
        // The UpgradeInfo delivered here is the input expected by doDownload and doInstall.
        OperateFacade.checkUpgrade(activity, listener);
    }

    /**
     * Start the task of downloading, and call back the task execution results and progress in
     * {@code listener}.
     *
     * @param upgradeInfo Information about the upgrade, which is usually generated by
     *                    {@link #doCheck}.
     * @param listener    The listener for the result of {@code doDownload} operation.
     * @see #doCheck
     * @see #doInstall
     */
    public void doDownload(UpgradeInfo upgradeInfo, UpgradeProgress<Void> listener) {
        // doDownload maps to upgradeGame, so the name and the target differ.
        OperateFacade.upgradeGame(upgradeInfo, listener);
    }

    /**
     * Start the task of installing, and call back the task execution results and progress in
     * {@code listener}.
     *
     * @param upgradeInfo Information about the upgrade, which is usually generated by
     *                    {@link #doCheck}.
     * @param listener    The listener for the result of {@code doInstall} operation.
     * @see #doCheck
     * @see #doDownload
     */
    public void doInstall(UpgradeInfo upgradeInfo, UpgradeProgress<Void> listener) {
        // doInstall maps to downloadUpgrade, so the name and the target differ.
        OperateFacade.downloadUpgrade(upgradeInfo, listener);
    }

    /**
     * Display the login dialog box.
     *
     * @param activity The context of this logging operation.
     * @param listener The listener for the result of {@code login} operation.
     */
    public void login(Activity activity, OnLoginFinishedListener listener) {
        OperateFacade.login(activity, listener);
    }

    /**
     * Switch the account.
     * @param activity The context of this operation.
     * @param listener The listener for the result of {@code switchAccount} operation.
     */
    public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
        // Switching accounts uses the alternate login flow with the same listener type as login.
        OperateFacade.loginAlternate(activity, listener);
    }

    /**
     * Set the server.
     *
     * @param tag sign tag
     */
    public void setServer(String tag) {
        // Does nothing until a config is set and the provider reports ready; the tag is dropped,
        // not queued.
        if (getInstance().getConfig() == null || !SdkProvider.getInstance().isAppContextReady()) {
            return;
        }
        AccountApi.setServer(tag);
    }

    /**
     * Logout a user account.
     */
    public void logout() {
        OperateFacade.logout();
    }

    /**
     * Notify the exit operation.
     *
     * @param activity The context of this exit operation.
     * @param listener The listener for the result of {@code shouldQuitGame} operation.
     */
    public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
        OperateFacade.quitGame(activity, listener);
    }

    /**
     * Share.
     *
     * @param activity The context of this sharing operation.
     */
    public void share(Activity activity) {
        OperateFacade.share(activity);
    }

    /**
     * Comment.
     *
     * @param activity The context of this commenting operation.
     */
    public void comment(Activity activity) {
        // Comment opens the user center.
        OperateFacade.showUserCenter(activity);
    }

    public User getCurrentAccount() {
        return OperateFacade.getCurrentUser();
    }

    public boolean isLogin() {
        return OperateFacade.isUserLoggedIn();
    }

    public void showGameDetail(Activity activity) {
        OperateFacade.openGameBoxFull(activity);
    }

    public void showGameForum(Activity activity) {
        OperateFacade.openForum(activity);
    }

    /**
     * Show details of a particular activity with specified ID.
     *
     * @param activity   The context of this displaying operation.
     * @param activityId The activity id.
     * @param code       The code argument.
     */
    public void showActivityDetail(Activity activity, int activityId, String code) {
        OperateFacade.openGameBoxFrom(activity, activityId, code);
    }

    public void showGift(Activity activity) {
        OperateFacade.openGameBoxByName(activity);
    }

    public void showCoupon(Activity activity) {
        OperateFacade.openGameBoxDefault(activity);
    }

    public void showGameForumDetail(Activity activity, int threadid) {
        OperateFacade.openForumWithCode(activity, threadid);
    }

    public void showGameCommentArea(Activity activity) {
        OperateFacade.openGameBoxHome(activity);
    }

    public void startGameBox(Activity activity) {
        OperateFacade.openGameBoxLite(activity);
    }

    /**
     * Recharge method.
     *
     * @param activity    The context of this payment operation.
     * @param money       Payment amount.
     * @param payOrderTag The mark of the order.
     * @param goodsName   The item name of this order.
     * @param listener    The result listener of payment operation.
     */
    public void recharge(Activity activity, int money, String payOrderTag, String goodsName,
                         OnRechargeFinishedListener listener) {
        // Builds the Order here, so its excess flag is read from the current config at this
        // moment.
        recharge(activity, new Order(money, payOrderTag).commodity(goodsName), listener);
    }

    /**
     * Recharge method.
     *
     * @param activity The context of this payment operation, which requires
     *                 {@code !activity.isFinishing}
     * @param order    Parameters for payment.
     * @param listener The result listener of payment operation.
     */
    public void recharge(final Activity activity, final Order order,
                         final OnRechargeFinishedListener listener) {
        // Bails out with only a log entry, so the listener is never called for an invalid
        // activity.
        if (!checkActivity(activity)) {
            return;
        }
        // Run the payment on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread; the activity could finish between the check above
                // and this call.
                PayDispatch.getInstance().recharge(activity, order, listener);
            }
        });
    }

    /**
     * Recharge with the given properties.
     *
     * @param activity    The context of this payment operation.
     * @param properties  The parameters for payment.
     * @param rechListner The result listener of payment operation.
     */
    public void recharge(Activity activity, Map<String, String> properties,
                         OnRechargeFinishedListener rechListner) {
        // The map-based overload skips the activity check and the UI-thread hop done by the Order
        // overload.
        OperateFacade.recharge(activity, properties, rechListner);
    }

    public final OnInitGlobalListener getOnInitGlobalListener() {
        // Null until init has been called.
        return globalListener;
    }

    /**
     * Bound phone number to your accounts.
     *
     * @param activity The context of this bound operation.
     * @param listener The result listener of bounding operation.
     */
    public void bindPhone(Activity activity, OpeResultListener listener) {
        OperateFacade.bindPhone(activity, listener);
    }

    /**
     * Get binding phone number state.
     *
     * @param listener The result listener of binding phone number state.
     */
    public void checkBindPhoneState(OpeResultListener listener) {
        OperateFacade.bindPhoneState(listener);
    }

    /**
     * Report a violation.
     *
     * @param activity   The context of this reporting operation.
     * @param properties Reported information.
     */
    public void reportViolation(Activity activity, Map<String, String> properties) {
        OperateFacade.openExtension(activity, properties);
    }

    public void showBall(Activity activity) {
        // The floating ball is shown through the account center.
        OperateFacade.openAccountCenter(activity);
    }

    /**
     * Agent for real name authentication.
     *
     * @param activity Parent Activity.
     * @param listener Listener for realName.
     */
    public void authenticate(Activity activity, OpeResultListener listener) {
        OperateFacade.authenticate(activity, listener);
    }

    /**
     * Show dialog of gameProtocol.
     *
     * @param activity Parent Activity.
     * @param config   config.
     * @param listener Listener for the result.
     */
    public void gameProtocol(Activity activity, OperateConfig config, OpeResultListener listener) {
        // gameProtocol passes its own config to initSdk and does not change the stored one.
        OperateFacade.initSdk(activity, config, listener);
    }

    /**
     * Get Coupon Floating Ball.
     *
     * @param activity Parent Activity.
     * @param notice   notice
     * @param over     onCouponOver
     * @param hide     onCouponHide
     * @return Coupon Floating Ball.
     */
    public View getCouponView(Activity activity, String notice,
                              final OpeResultListener over, final OpeResultListener hide) {
        // The view is created by OperateFacade; the caller is responsible for attaching it.
        return OperateFacade.createAuthView(activity, notice, over, hide);
    }

    /**
     * Refresh Coupon Floating Ball.
     */
    public void refreshCouponView() {
        OperateFacade.refreshCoupon();
    }

    /**
     * Jump to game store.
     *
     * @param listener Listener for jump to game store.
     */
    public void useGameMall(OpeResultListener listener) {
        OperateFacade.openGameMall(listener);
    }

    /*==========================================================================*
     * Interface definition section
     *==========================================================================*/

    public interface OnInitGlobalListener {
        // Callback on initialization finished.
        void onInitFinished(boolean success, User user);

        // Callback on login switchover.
        void onSwitchUserAccountFinished(boolean switchAccount, User newAccount);

        // Callback on login user logs out.
        void onUserAccountLogout(boolean switching);
    }

    /**
     * Interface definition for a callback after quitting the game.
     */
    public interface OnQuitGameListener extends IOperate.OnQuitGameListener {
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int resultCode, User user);
    }

    /**
     * Interface definition of the callback sent out after payment is completed.
     *
     * @see #recharge(Activity, Order, OnRechargeFinishedListener)
     */
    public interface OnRechargeFinishedListener {
        /**
         * Called when payment operation is finished.
         *
         * @param success    The success flag of the payment.
         * @param resultCode The result code of pay.
         * @param msg        The associated hint message of pay result.
         */
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }
}
