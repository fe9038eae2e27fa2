package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.history.OrderSyncManager;
import cn.m4399.operate.recharge.status.FollowUpApi;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay Helper, track the states of pay process.
 */
class CloudPayManager implements Observer {
    final PayConfigLoader configLoader = new PayConfigLoader();
    final BalanceManager payReloader = new BalanceManager();
    final CouponList moneyChecker = new CouponList();
    final PayInfoManager moneyQuerier;
    /**
     * Fields are created once and never replaced, so callers may hold references to these helpers
     * across user switches.
     */
    final PayTipsManager goodsQuerier = new PayTipsManager();
    // User related
    private String userId;
    private String lastGameConfig;
    private SingleGame.OnDeliveringGoodsListener deliveringListener;
    // Order history related
    OrderHistory orderHistoryProvider;
    /**
     * Created only once a delivering listener is set, so it can stay null while a user is logged
     * in.
     */
    OrderSyncManager orderHistoryLoader;
    final FollowUpApi orderStatus;

    public CloudPayManager() {
        moneyQuerier = new PayInfoManager();
        orderStatus = new FollowUpApi();
    }

    /**
     * User state is loaded only when the config load succeeds; on failure no observer is
     * registered and no history is created.
     */
    void initPayConfig() {
        configLoader.load(new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    loadUserConfig();
                }
            }
        });
    }

    /**
     * Needs a loaded pay config, because createOrderHistory reads orderLifetime from it.
     */
    private void loadUserConfig() {
        lastGameConfig = SdkProvider.getInstance().getUidPayload();

        // Observe user changes and load the order history of the current user
        SdkProvider.getInstance().addUserObserver(this);
        final UserModel metaUser = SdkProvider.getInstance().getUser();
        if (metaUser.isValid()) {
            createOrderHistory(metaUser.uid);
        }
    }

    /**
     * The listener always gets the result, even on failure; user state is loaded first only when
     * loading succeeds.
     */
    void loadPayConfig(final AlListener<PayConfig> listener) {
        configLoader.load(new AlListener<PayConfig>() {
            @Override
            public void onFinished(AlResult<PayConfig> result) {
                if (result.success()) {
                    loadUserConfig();
                }

                listener.onFinished(result);
            }
        });
    }

    /**
     * The batch expects three parts (balance, pay info, coupons), and the listener is called
     * through it once all three have reported.
     */
    void queryPayStatus(final Activity activity, final OpeResultListener listener) {
        final BatchResultListener batch = new BatchResultListener(3) {
            @Override
            public void onResult(int code, String message) {
                listener.onResult(code, message);
            }
        };

        // Query the user's balance
        payReloader.clearCache();
        payReloader.fetchAmount(activity, new AlListener<Double>() {
            @Override
            public void onFinished(AlResult<Double> result) {
                batch.onPartResult(result);
            }
        });

        // Query pay info for the current payment money
        moneyQuerier.requestPayInfo(PayDispatch.getInstance().getRechargeOrder().origin.money(), new AlListener<PayStatusModel>() {
            @Override
            public void onFinished(AlResult<PayStatusModel> result) {
                batch.onPartResult(result);
            }
        });

        // Fetch coupon information
        moneyChecker.requestCoupons(PayDispatch.getInstance().getRechargeOrder().origin.money(),
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        batch.onPartResult(result);
                    }
                });
    }

    /**
     * The batch size of one means the listener gets the pay tips result alone.
     */
    void queryGoodsStatus(final OpeResultListener listener) {
        final BatchResultListener batch = new BatchResultListener(1) {
            @Override
            public void onResult(int code, String message) {
                listener.onResult(code, message);
            }
        };

        // Query the pay tips of the game
        goodsQuerier.fetch(new AlListener<PayTipsManager.PayTipsModel>() {
            @Override
            public void onFinished(AlResult<PayTipsManager.PayTipsModel> result) {
                batch.onPartResult(result);
            }
        });
    }

    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof UserModel) {
            UserModel userModel = (UserModel) object;
            // User switched to another account
            if (userId == null && null != configLoader.payConfig) {
                // Just log in and create history or history has not been created
                switchUser(userModel.uid);
            } else if (TextUtils.isEmpty(userModel.uid)) {
                // User logged out, recycle resources
                resetUserState();
            } else if (!TextUtils.equals(userModel.uid, userId) && null != configLoader.payConfig) {
                // Update order cache
                createOrderHistory(userModel.uid);
            }
        }
    }

    /**
     * Any running sync manager is not stopped here, so callers should use it only when none exists
     * yet.
     */
    void switchUser(String user) {
        userId = user;
        // configLoader.payConfig must not be null here, or this line throws.
        orderHistoryProvider = new OrderHistory(userId, configLoader.payConfig.orderLifetime);
        if (null != deliveringListener) {
            orderHistoryLoader = new OrderSyncManager(deliveringListener);
            orderHistoryLoader.start();
        }
        payReloader.clearCache();
    }

    /**
     * Unlike switchUser, this stops the previous sync manager first, so two never run for one
     * listener.
     */
    private void createOrderHistory(String user) {
        userId = user;
        orderHistoryProvider = new OrderHistory(user,
                configLoader.payConfig.orderLifetime);

        if (null != deliveringListener) {
            if (null != orderHistoryLoader) {
                orderHistoryLoader.stop();
            }

            orderHistoryLoader = new OrderSyncManager(deliveringListener);
            orderHistoryLoader.start();
        }

        // Clear balance status for switching account
        payReloader.clearCache();
    }

    /**
     * Setting the listener after login starts history sync late, but only if no user has been set
     * yet.
     */
    void setDeliveringListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        deliveringListener = listener;

        // Set/Reset the order history if it hasn't been loaded yet
        UserModel user = SdkProvider.getInstance().getUser();
        if (TextUtils.isEmpty(userId) && user.isValid()) {
            switchUser(user.uid);
        }
    }

    /**
     * Stops syncing and drops the history, so later pay queries see no user.
     */
    private void resetUserState() {
        userId = null;
        orderHistoryProvider = null;
        if (null != orderHistoryLoader) {
            orderHistoryLoader.stop();
            orderHistoryLoader = null;
        }
        payReloader.clearCache();
    }

    PayConfig getPayConfig() {
        return configLoader.payConfig;
    }

    /**
     * Check if the game has enabled pay feature.
     *
     * @return true if it's enabled.
     */
    boolean hasValidPayConfig() {
        return null != configLoader.payConfig && !configLoader.payConfig.isChannelListEmpty();
    }

    /**
     * Check if the game or user has changed since last launching. If the game has changed, need
     * <b>clear</b> the current pay config of the game; if the user is not current
     * user, need <b>create</b> the order history of new user.
     */
    void checkPayConfigChange(String gameConfig, String metaUser) {
        // Defaults to true, so a parse error or a first launch with no saved config clears the pay
        // config.
        boolean updateGame = true;
        try {
            // lastGameConfig is set only after a user config load, so before that the game always
            // counts as changed.
            if (null != lastGameConfig) {
                JSONObject lastConfig = new JSONObject(lastGameConfig);
                JSONObject nowConfig = new JSONObject(gameConfig);

                updateGame = !TextUtils.equals(lastConfig.optString("GAME_KEY"),
                        nowConfig.optString("GAME_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (updateGame) {
            PayDispatch.LOGGER.v("CloudPay: clear previous pay config");
            // Clearing the config does not reset user state; a later switchUser needs the config
            // to be loaded again first.
            configLoader.payConfig = null;
        } else if (!TextUtils.equals(metaUser, userId)) {
            // User changed to an unknown one, create the new user's history.
            PayDispatch.LOGGER.v("CloudPay: create new user pay history");
            createOrderHistory(metaUser);
        }
    }
}
