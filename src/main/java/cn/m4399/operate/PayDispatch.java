/*
 * Runs one recharge at a time from a single shared instance. A call first makes sure the pay
 * config is loaded, then checks the order and asks the server to precheck it; on success it checks
 * pay status and the whitelist before opening the channel screen. Each step reports through a
 * small listener class that either moves to the next step or ends the recharge through
 * dispatchResult or finishRecharge. The recharge flag, current order, status and caller listener
 * are shared by all steps, and both end paths call the caller's listener at most once and clear
 * the flag.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.channel.AbsPayFragment;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.channel.ChmodFactory;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderSyncManager;
import cn.m4399.operate.recharge.status.FollowUpApi;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This dispatcher is responsible for:
 * 1. checking pay conditions, such as the session, etc
 * 2. requesting precheck of the order from the server
 */
public class PayDispatch {

  public static final int STATUS_NOT_STARTED = -1;
  /**
   * Status code stored while the channel screen opens; the delayed stuck check ends the recharge
   * if nothing has replaced it after two seconds.
   */
  public static final int STATUS_PROCESSING = -2;
  private static final PayDispatch INSTANCE = new PayDispatch();
  public static final JULLogger LOGGER = JUL.getLogger("Pay");
  /**
   * Holds the pay config, coupon, order history and status helpers; it is created once in the
   * constructor and read by most accessors below.
   */
  private final CloudPayManager mRechargeContext;

  /**
   * Bound to the main looper, so the delayed stuck check runs on the UI thread whichever thread
   * launched the screen.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  private OrderModel mRechargeOrder;
  private PayStatus mRechargeStatus;
  private OperateCenter.OnRechargeFinishedListener mRechargeFinishedListener;
  /**
   * True from startRecharge until dispatchResult, finishRecharge or cancelRecharge clears it;
   * while it is set, new recharge calls are refused with code 5.
   */
  private boolean mRecharging;
  /**
   * Whitelist helper that is queried after pay status succeeds; isReadyToDeliver also reads it.
   */
  final VirtualRechargeWhitelist mDeliveryQueue;

  private boolean cloudPayEnabled;

  private PayDispatch() {
    this.mRechargeContext = new CloudPayManager();
    this.mDeliveryQueue = new VirtualRechargeWhitelist();
  }

  public static PayDispatch getInstance() {
    return INSTANCE;
  }

  /**
   * Only re-runs the context's pay config init; the recharge flag, order and listener are left as
   * they are.
   */
  public void release() {
    mRechargeContext.initPayConfig();
  }

  /**
   * Set the callback on delivering goods.
   *
   * @param listener The callback to be set.
   */
  public void setDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
    mRechargeContext.setDeliveringListener(listener);
  }

  /**
   * Start recharging for the given order.
   *
   * @param activity             Current activity in game.
   * @param order                Recharge information.
   * @param rechargeFinishedListener Callback for notifying when the order completes.
   */
  public void recharge(Activity activity, Order order, OperateCenter.OnRechargeFinishedListener rechargeFinishedListener) {
    LOGGER.v("*****************: {0}, {1}", mRecharging, order);

    // A null callback is only logged, since every later outcome would be reported through it.
    if (rechargeFinishedListener == null) {
      LOGGER.e("Acme Operate SDK: recharge callback CANNOT be null!");
      return;
    }

    // A second call while one recharge is running is answered at once with code 5 and leaves the
    // running recharge's state untouched.
    if (mRecharging) {
      rechargeFinishedListener.onRechargeFinished(false, 5, Res.getString(
          Res.string("m4399_ope_pay_error_repeat_call")));
      return;
    }

    // The dialog is passed down the whole chain and dismissed by whichever step ends the recharge
    // or opens the channel screen.
    ProgressDialog dialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
    prepareRecharge(activity, dialog, order, rechargeFinishedListener);
  }

  /**
   * Unlike recharge, this hands straight to CloudPayHandler and does not set mRecharging itself.
   */
  public void startCloudRecharge(Activity activity, Map<String, String> params, OperateCenter.OnRechargeFinishedListener listener) {
    LOGGER.v("*******-------####: on going? {0}, cloud pay args: {1}", mRecharging, params);
    if (mRecharging) {
      listener.onRechargeFinished(false, 5, Res.getString(
          Res.string("m4399_ope_pay_error_repeat_call")));
      return;
    }

    if (listener == null) {
      LOGGER.e("Acme Operate SDK: recharge callback CANNOT be null!");
      return;
    }

    new CloudPayHandler(listener).handleCloudPay(activity, params);
  }

  public boolean isReadyToDeliver() {
    PayConfig config = getPayConfig();
    // Both conditions are needed: the config must enable the whitelist, and the delivery queue
    // must report the user as whitelisted.
    return config.whiteListEnabled && mDeliveryQueue.isWhiteListed();
  }

  void prepareRecharge(Activity activity, ProgressDialog dialog, Order order, OperateCenter.OnRechargeFinishedListener listener) {
    LOGGER.v("----------: prepareRecharge: {0}", order);
    // With a valid cached config the recharge starts at once; otherwise the config is loaded
    // first, and a load failure ends with code 5 and the server's message before mRecharging is
    // ever set.
    if (mRechargeContext.hasValidPayConfig()) {
      startRecharge(activity, dialog, order, listener);
    } else {
      mRechargeContext.loadPayConfig(new AlListener<PayConfig>() {
        @Override
        public void onFinished(AlResult<PayConfig> result) {
          if (result.success()) {
            startRecharge(activity, dialog, order, listener);
          } else {
            dialog.dismiss();
            listener.onRechargeFinished(false, 5, result.message());
          }
        }
      });
    }
  }

  private void startRecharge(Activity activity, ProgressDialog dialog, Order order, OperateCenter.OnRechargeFinishedListener listener) {
    // State is set before the checks because dispatchResult and finishRecharge only act while
    // mRecharging is true, so they can report later outcomes to this listener.
    mRechargeOrder = OrderModel.create(order);
    mRechargeFinishedListener = listener;
    mRecharging = true;

    // Syncs the stored channel preferences with the current config before findAvailableChannel
    // chooses a channel later on.
    PayChannelPrefs.syncChannel(mRechargeContext.getPayConfig());

    PayChecker checker = new PayChecker();
    // When PayChecker refuses the order, only the dialog is dismissed here; the listener is not
    // called on this path.
    if (checker.canPay(order, getPayConfig(), activity)) {
      // The currency comes from the pay config, not from the caller's order.
      mRechargeOrder.setCurrency(getPayConfig().currency);
      new OrderRequester().submitPay(order, new PrecheckListener(this, activity, dialog, listener, order));
    } else {
      dialog.dismiss();
    }
  }

  /**
   * Routes the server's precheck reply: each code either continues to ensureInitialized, forwards
   * to the game box, shows a dialog with its own follow-up listener, or ends the recharge.
   */
  private static class PrecheckListener implements AlListener<JSONModel> {
    final PayDispatch dispatch;
    final Activity activity;
    final ProgressDialog dialog;
    final OperateCenter.OnRechargeFinishedListener listener;
    final Order order;

    PrecheckListener(PayDispatch dispatch, Activity activity, ProgressDialog dialog, OperateCenter.OnRechargeFinishedListener listener, Order order) {
      this.dispatch = dispatch;
      this.activity = activity;
      this.dialog = dialog;
      this.listener = listener;
      this.order = order;
    }

    @Override
    public void onFinished(AlResult<JSONModel> result) {

      // Cloud builds ignore the precheck result entirely, whatever its code.
      if (OperateCenter.getInstance().getConfig().isForCloud()) {
        dispatch.ensureInitialized(activity, dialog);
        return;
      }

      final int code = result.code();
      if (code == 200) {
        // A 200 reply whose JSON has yun_game equal to 1 is paid in the game box instead; any
        // other value, a missing key or a null JSON continues locally.
        if (dispatch.isYunGame(result.data().json())) {
          dialog.dismiss();
          new CloudPayHandler(listener).forwardToGameBox(order);
        } else {
          dispatch.ensureInitialized(activity, dialog);
        }
      } else if (code == 11320 || code == 11321) {
        dialog.dismiss();
        new FvActionHandler().showFvFromJson(activity, result.data().json(), new RetryAfterResultListener(code));
      } else if (code == 11323) {
        dialog.dismiss();
        new FvActionHandler().showPromptFromJson(activity, result.data().json(), new ErrorResultListener(code, result));
      } else {
        dialog.dismiss();

        // Code 58 is passed on as a success, so the listener gets success true with code 58; only
        // the other codes are reported as errors along with the order's pay params.
        AccountApi.handleLoginError(activity, code, result.message());
        dispatch.dispatchResult(new AlResult<Void>(code, code == 58, result.message()));

        if (code != 58) {
          new ErrorReporter()
              .setAction("pay.precheck")
              .setParams(OrderRequester.buildPayParams(order))
              .setErrorResponse(String.valueOf(result))
              .setStatusCode(result.code())
              .report();
        }
      }
    }

    /**
     * Keeps the original precheck result, so its message reaches the caller rather than the
     * prompt's.
     */
    private class ErrorResultListener implements AlListener<Void> {
      final int code;
      final AlResult precheckResult;

      ErrorResultListener(int code, AlResult precheckResult) {
        this.code = code;
        this.precheckResult = precheckResult;
      }

      @Override
      public void onFinished(AlResult<Void> result) {
        if (!result.success()) {
          dispatch.dispatchResult(new AlResult<Void>(code, false, precheckResult.message()));
        }
      }
    }

    private class RetryAfterResultListener implements AlListener<Void> {
      final int code;

      RetryAfterResultListener(int code) {
        this.code = code;

      }

      @Override
      public void onFinished(AlResult<Void> result) {
        if (result.success()) {
          dispatch.ensureInitialized(activity, dialog);
        } else {
          dispatch.dispatchResult(new AlResult<Void>(code, false, result.message()));
        }
      }
    }
  }

  /**
   * Example: JSON with yun_game 1 gives true, while 0, any other number or no key gives false
   * through optInt's default of 0.
   */
  private boolean isYunGame(JSONObject json) {
    return json != null && json.optInt("yun_game", 0) == 1;
  }

  /**
   * Re-checks isStateBroken because this runs after network replies; a broken state ends with code
   * 5, and the dialog is only touched while the activity is still valid.
   */
  private void ensureInitialized(final Activity activity, final ProgressDialog dialog) {
    if (isStateBroken()) {
      if (AlChecker.isActivityValid(activity)) {
        dialog.dismiss();
      }
      dispatchResult(new AlResult<Void>(5, false,
          Res.string("m4399_error_broken_state")));

    } else {
      mRechargeContext.queryPayStatus(activity, new ActivityResultListener(this, activity, dialog));
    }
  }

  /**
   * Second stage after the precheck: a pay status code of 0 moves on to the whitelist query, and
   * any other code ends the recharge with code 5 and that message.
   */
  private static class ActivityResultListener implements OpeResultListener {
    final Activity activity;
    final ProgressDialog dialog;
    final PayDispatch dispatch;

    ActivityResultListener(PayDispatch dispatch, Activity activity, ProgressDialog dialog) {
      this.dispatch = dispatch;
      this.activity = activity;
      this.dialog = dialog;
    }

    @Override
    public void onResult(int code, @Nullable String message) {
      if (code == 0) {
        dispatch.mDeliveryQueue.queryWhiteList(new ChannelCheckListener(this));
      } else {
        if (AlChecker.isActivityValid(activity)) {
          dialog.dismiss();
        }
        dispatch.dispatchResult(new AlResult<Void>(5, false, message));
      }
    }

    /**
     * Last stage: the dialog is dismissed either way, then a successful whitelist query opens the
     * channel screen and a failure ends with code 5.
     */
    private class ChannelCheckListener implements AlListener<Boolean> {
      final ActivityResultListener owner;

      ChannelCheckListener(ActivityResultListener owner) {
        this.owner = owner;
      }

      @Override
      public void onFinished(AlResult<Boolean> result) {
        if (AlChecker.isActivityValid(owner.activity)) {
          owner.dialog.dismiss();
        }
        if (result.success()) {
          owner.dispatch.launchRechargeActivity(owner.activity);
        } else {
          owner.dispatch.dispatchResult(new AlResult<Void>(5, false,
              result.message()));
        }
      }
    }
  }

  /**
   * Ends through finishRecharge with code 5 when no channel is usable; otherwise it prepares the
   * order and status and opens the screen.
   */
  private void launchRechargeActivity(Activity activity) {
    String channelId;
    if ((channelId = findAvailableChannel()) == null) {
      mRechargeStatus = new PayStatus(5).setDetailsRes(Res.string(
          "m4399_ope_pay_error_no_available_channel"));
      finishRecharge();
    } else {
      // The channel is selected before the coupon is picked, and old goods and status data are
      // cleared so the screen starts from this order.
      mRechargeOrder.selectChannel(channelId);
      mRechargeOrder.setCouponId(getAvailableChannelId(channelId));
      mRechargeContext.goodsQuerier.clear();
      mRechargeContext.orderStatus.clearStatus();

      // Marks the status as processing so the delayed check below can tell whether anything has
      // moved it on.
      mRechargeStatus = new PayStatus(STATUS_PROCESSING).setDetailsRes(Res.string(
          "m4399_ope_pay_status_processing_details")).setTipRes(Res.string(
          "m4399_ope_pay_status_processing_tips"));

      AbsActivity.Launcher(activity, RechargeActivity.class).fragment(ChannelFragment.class)
          .arg(AbsPayFragment.KEY_FRAGMENT_LEVEL, ChmodFactory.TYPE_CHANNEL).start();
      // If the status is still STATUS_PROCESSING after two seconds, the recharge ends with code 5
      // and every pending post on this handler is dropped.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // checkIfRechargingStuck
          if (mRechargeStatus != null && mRechargeStatus.code == STATUS_PROCESSING) {
            dispatchResult(new AlResult<Void>(5, false, Res.string(
                "m4399_ope_pay_error_activity_not_start")));
            mHandler.removeCallbacksAndMessages(null);
          }
        }
      }, 2 * 1000);
    }
  }

  /**
   * Prefers the last saved channel, which defaults to the first sorted channel, when it is a known
   * code and usable; otherwise it takes the first usable channel in sorted order, or null.
   * Example: if the saved channel is unusable and the sorted list is A then B with only B usable,
   * B is returned. The config needs at least one channel, since the first is read before any
   * check.
   */
  private String findAvailableChannel() {
    List<PayChannel> channels = getPayConfig().sortChannels();
    String latestChannel = PayChannelPrefs.getLatestChannel(channels.get(0).channelId);
    if (mRechargeOrder == null) {
      return null;
    } else if (CodeSets.isKnownCode(latestChannel)
        && mRechargeOrder.isChannelUsable(latestChannel)) {
      return latestChannel;
    } else {
      for (PayChannel channel : channels) {
        if (mRechargeOrder.isChannelUsable(channel.channelId)) {
          return channel.channelId;
        }
      }
    }

    return null;
  }

  public String getAvailableChannelId(String channelId) {
    // No coupon is applied when delivery is ready or no channel was chosen; otherwise the first
    // coupon is used only if a best coupon is set.
    if (isReadyToDeliver()) {
      return "";
    }
    if (TextUtils.isEmpty(channelId)) {
      return "";
    }
    List<Coupon> list = getChannelList();
    if (list.size() > 0 && mRechargeContext.moneyChecker.result.best != null) {
      // Returns the id of the first usable coupon, not a channel id.
      return list.get(0).id;
    } else {
      return "";
    }
  }

  /**
   * Does nothing unless a recharge is running; it reports code 1 through finishRecharge, so a held
   * coupon is unlocked, then drops the order and status.
   */
  public void cancelRecharge() {
    if (mRecharging) {
      mRechargeStatus = new PayStatus(1).setDetailsRes(Res.string(
          "m4399_ope_pay_status_cancelled_details"));
      finishRecharge();
      // After the callback, to reset the state blocking for future recharging.
      mRecharging = false;
      mRechargeStatus = null;
      mRechargeOrder = null;
    }
  }

  /**
   * Synchronized with dispatchResult so the caller's listener fires at most once; mRechargeStatus
   * and mRechargeOrder must be set while mRecharging is true, as both are read without null
   * checks.
   */
  public synchronized void finishRecharge() {
    LOGGER.v("*****************>>>>>: {0}, {1}, {2}, {3}", mRecharging, mRechargeOrder,
        mRechargeStatus, mRechargeFinishedListener == null);
    if (mRecharging) {
      // The order is payable, has a coupon and is not paid successfully
      if (!mRechargeStatus.isSucceeded() && mRechargeOrder.isPayable() && mRechargeOrder.hasCoupon()) {
        getRechargeOrder().getCoupon().unlock(mRechargeOrder.getMark(),
            mRechargeOrder.getPayMoney(), mRechargeOrder.getStatus());
      }
      // Only a succeeded order saves its channel as the next default for findAvailableChannel.
      if (mRechargeStatus.isSucceeded()) {
        PayChannelPrefs.saveLatestChannel(mRechargeOrder.getChannelId());
      }
      if (mRechargeFinishedListener != null) {
        mRechargeFinishedListener.onRechargeFinished(mRechargeStatus.isSucceeded(),
            mRechargeStatus.code, mRechargeStatus.details);
        // Cleared after the call, so a later finishRecharge or dispatchResult cannot notify the
        // caller twice.
        mRechargeFinishedListener = null;
      }

      mRecharging = false;
    }
  }

  /**
   * Ends the recharge with a result built by the caller; unlike finishRecharge, it leaves the
   * coupon, saved channel, order and status untouched.
   */
  synchronized void dispatchResult(AlResult<Void> result) {
    LOGGER.v("+++++++++++++++++>>>>>: {0}, {1}, {2}", mRecharging, mRechargeOrder,
        result, mRechargeFinishedListener == null);
    if (mRecharging) {
      if (mRechargeFinishedListener != null) {
        mRechargeFinishedListener.onRechargeFinished(result.success(), result.code(),
            result.message());
        mRechargeFinishedListener = null;
      }
      mRecharging = false;
    }
  }

  /**
   * Returns true and closes the activity when the state is broken; the message falls back to a
   * fixed text when no app context exists, and the status becomes code 5 without the listener
   * being called.
   */
  public boolean checkBrokenState(FragmentActivity activity) {
    if (isStateBroken()) {
      Context context;
      String message;
      if ((context = AlContext.appContext()) != null) {
        message = context.getString(Res.string("m4399_error_broken_state"));
      } else {
        message = "Acme Operate sdk: state broken";
      }
      ActivityExt.toast(message);
      mRechargeStatus = new PayStatus(5).setDetails(message);

      if (AlChecker.isActivityValid(activity)) {
        activity.finish();
      }
      return true;
    }

    return false;
  }

  public void handleErrorCode(FragmentActivity activity, int code) {
    // The same code is both toasted and passed into a code 3 failure result.
    ActivityExt.toast(code);
    dispatchResult(new AlResult<Void>(3, false, code));
    if (AlChecker.isActivityValid(activity)) {
      activity.finish();
    }
  }

  public boolean isStateBroken() {
    SdkProvider provider = SdkProvider.getInstance();
    // Any one of these is enough: SDK not initialized, no order held, the provider's user invalid,
    // or the pay config not valid.
    return !OperateInitializer.isInitialized() || mRechargeOrder == null
        || !provider.getUser().isValid()
        || !mRechargeContext.hasValidPayConfig();
  }

  public PayConfig getPayConfig() {
    return mRechargeContext.getPayConfig();
  }

  public void updateSession(String priorSession, String sessionState) {
    mRechargeContext.checkPayConfigChange(priorSession, sessionState);
  }

  public OrderModel getRechargeOrder() {
    return mRechargeOrder;
  }

  /**
   * The balance of the user from the last balance query, or a negative value when none is known.
   */
  public double getRechargeAmount() {
    return mRechargeContext.payReloader.getAmount();
  }

  /**
   * Hands the current pay result on: the order is recorded in the history and, when paid or
   * processing, given to the deliver-goods sync; then the listener gets the status code and
   * details.
   */
  public void deliverResult(OpeResultListener listener) {
    PayStatus status = getRechargeStatus();
    OrderHistory history = getOrderHistory();
    if (mRechargeOrder != null && history != null) {
      history.markDelivered(mRechargeOrder);
      // Only a succeeded status reaches the sync, while markDelivered runs for any status once an
      // order and a history exist.
      if (status.isSucceeded() && getOrderHistoryRecords() != null) {
        getOrderHistoryRecords().submit(mRechargeOrder);
      }
    }
    listener.onResult(status.code, status.details);
  }

  /**
   * Never returns null: with no status yet, a fresh code 9 status with the null-details text is
   * returned.
   */
  public PayStatus getRechargeStatus() {
    if (mRechargeStatus == null) {
      return new PayStatus(9).setDetailsRes(
          Res.string("m4399_ope_pay_status_failed_details_null"));
    } else {
      return mRechargeStatus;
    }
  }

  public OrderHistory getOrderHistory() {
    // Reads the history provider under the context's lock, so it sees writes made under the same
    // lock elsewhere.
    synchronized (mRechargeContext) {
      return mRechargeContext.orderHistoryProvider;
    }
  }

  public OrderSyncManager getOrderHistoryRecords() {
    return mRechargeContext.orderHistoryLoader;
  }

  public CouponList getChannelState() {
    // Returns the same object as getChannelConfig.
    return mRechargeContext.moneyChecker;
  }

  public List<Coupon> getChannelList() {
    return mRechargeContext.moneyChecker.result.usableList;
  }

  public List<Coupon> getOtherChannelList() {
    List<Coupon> otherChannels = mRechargeContext.moneyChecker.result.unusableList;
    return otherChannels;
  }

  public PayInfoManager getPayTracker() {
    return mRechargeContext.moneyQuerier;
  }

  public CouponList getChannelConfig() {
    return mRechargeContext.moneyChecker;
  }

  public FollowUpApi getStatusTracker() {
    return mRechargeContext.orderStatus;
  }

  public PayTipsManager getPayExecutor() {
    return mRechargeContext.goodsQuerier;
  }

  public double getExchangeRate() {
    // Expects the pay config and its currency to be set.
    return getPayConfig().currency.currencyRate;
  }

  public void setResultListener(final OpeResultListener listener) {
    // Starts a goods status query on the context with the given listener rather than storing the
    // listener.
    mRechargeContext.queryGoodsStatus(listener);
  }

  public boolean isCloudPayEnabled() {
    // Only stored here; the recharge flow in this class never reads it.
    return cloudPayEnabled;
  }

  public void setCloudPayEnabled(boolean cloudPayEnabled) {
    this.cloudPayEnabled = cloudPayEnabled;
  }
}
