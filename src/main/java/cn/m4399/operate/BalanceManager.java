/*
 * Gets the user's available balance and caches it for five minutes. fetchAmount answers from the
 * cache while it is fresh; otherwise it resets the cache and queryAmount posts an "amount" request
 * whose parsed AmountCache goes to BalanceListener. A success replaces the manager's cache, an
 * unusual state opens a captcha dialog that either reports evasion or queries again, and an error
 * or failed request reports the manager's current cached amount.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class BalanceManager {
    /**
     * Shared with BalanceListener, which swaps in a successful response; it is replaced as a
     * whole, never updated field by field.
     */
    AmountCache cache = new AmountCache();

    final void queryAmount(Activity activity, AlListener<Double> listener) {
        final UserModel user = SdkProvider.getInstance().getUser();
        final PayConfig session = PayDispatch.getInstance().getPayConfig();
        Request.post()
                .api(PayNotifyConfig.payNotifyUrl)
                .loggable(PayDispatch.LOGGER)
                .body("ac", "amount")
                .body("uid", user.uid)
                .body("token", user.accessToken)
                .body("game_union", session.gameUnion)
                .execute(AmountCache.class, new BalanceListener(this, listener, activity));
    }

    /**
     * Gives NO_AMOUNT (-1.0) until a successful query has been cached.
     */
    double getAmount() {
        return cache.amount;
    }

    void clearCache() {
        cache = new AmountCache();
    }

    void fetchAmount(Activity activity, AlListener<Double> listener) {
        if (cache.isFresh()) {
            listener.onFinished(new AlResult<>(AlResult.OK, cache.amount));
            return;
        }

        // Reset before querying so an error or failed request reports NO_AMOUNT instead of the
        // stale amount.
        cache = new AmountCache();
        queryAmount(activity, listener);
    }

    static class AmountCache implements ResponseModel {
        private static final double ZERO_AMOUNT = 0.0;
        // Indicate there is no amount by querying, possibly by any accident.
        static final double NO_AMOUNT = -1.0;
        /**
         * 5 * 60 * 1000 = 300000 ms, added to the current time in parse.
         */
        private static final long CACHE_DURATION = 5 * 60 * 1000;

        static final int STATE_SUCCESS = 0;
        static final int STATE_UNUSUAL = 1;
        static final int STATE_ERROR = 2;

        double amount = NO_AMOUNT;
        long expireTime;

        /**
         * Before parse runs this is 0, the same value as STATE_SUCCESS.
         */
        int state;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            String stat = json.optString("stat", "error");
            // "request_unusual" counts as success so parse runs and can mark the captcha case; any
            // other stat, including a missing one read as "error", fails the request.
            return "request_unusual".equals(stat) || "success".equals(stat);
        }

        @Override
        public void parse(JSONObject json) {
            String stat = json.optString("stat", "error");
            if (!"success".equals(stat)) {
                state = "request_unusual".equals(stat) ? STATE_UNUSUAL : STATE_ERROR;
                return;
            }
            JSONObject amountJson = json.optJSONObject("amount");
            // No "amount" object gives 0.0; an object without u_avallable_amount gives NO_AMOUNT,
            // which isFresh then treats as not cached.
            this.amount = amountJson != null
                    ? amountJson.optDouble("u_avallable_amount", NO_AMOUNT)
                    : ZERO_AMOUNT;
            // Only a successful parse sets an expiry time; other states leave it at 0.
            this.expireTime = System.currentTimeMillis() + CACHE_DURATION;
            this.state = STATE_SUCCESS;
        }

        public boolean isFresh() {
            // Needs both a real amount and an unexpired time, so a success that stored NO_AMOUNT
            // is never fresh.
            return amount != NO_AMOUNT && System.currentTimeMillis() < expireTime;
        }
    }

    static class BalanceListener implements AlListener<AmountCache> {
        final BalanceManager manager;
        final AlListener listener;
        final Activity activity;

        BalanceListener(BalanceManager manager, AlListener listener, Activity activity) {
            this.manager = manager;
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        public void onFinished(AlResult<AmountCache> result) {
            if (result.success()) {
                handleResult(result);
            } else { // Request failed
                // Reports the manager's cached amount, which is NO_AMOUNT after fetchAmount's
                // reset.
                listener.onFinished(
                        new AlResult<>(result, manager.cache.amount));
            }
        }

        private void handleResult(AlResult<AmountCache> result) {
            AmountCache cache = result.data();
            switch (cache.state) {
                case AmountCache.STATE_SUCCESS:
                    manager.cache = cache;
                    listener.onFinished(new AlResult<>(result, cache.amount));
                    break;
                case AmountCache.STATE_UNUSUAL:
                    // The listener is not called here; CaptchaDialog calls it later or starts a
                    // new query.
                    new CaptchaDialog(this, activity).show();
                    break;
                default:
                    listener.onFinished(new AlResult<>(result, manager.cache.amount));
                    break;
            }
        }

        static class CaptchaDialog extends OrderCaptcha {
            final BalanceListener balanceListener;

            CaptchaDialog(BalanceListener balanceListener, Activity activity) {
                super(activity);
                this.balanceListener = balanceListener;
            }

            @Override
            protected void onResult(int status) {
                // Status 1 reports a failed result with NO_AMOUNT; any other status re-runs
                // queryAmount with the same listener and activity, which can lead back to this
                // dialog.
                if (status == 1) {
                    balanceListener.listener.onFinished(
                            new AlResult<>(1, false,
                                    Res.string("m4399_ope_pay_captcha_msg_evaded"),
                                    AmountCache.NO_AMOUNT));
                    return;
                }

                // Captcha not evaded: query the amount again.
                balanceListener.manager.queryAmount(balanceListener.activity,
                        balanceListener.listener);
            }
        }
    }
}
