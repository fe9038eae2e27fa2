/*
 * Validates a payment request before it is submitted and reports the first problem found. canPay
 * runs the checks in a fixed order and stops at the first failure. Each failing check sends a
 * failed AlResult through the PayDispatch singleton, so the caller sees only the boolean while the
 * error reaches result listeners. Most failures use code 5. An invalid user uses code 7.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

class PayChecker {
    /**
     * Inclusive money range checked in checkOrder: 1 and 50000 pass, while 0 or 50001 are
     * rejected.
     */
    private final static int MIN_MONEY = 1;
    private final static int MAX_MONEY = 50000;

    private boolean checkActivity(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            reportError("Activity invalid, ignore recharge call this time");
            return false;
        }

        return true;
    }

    private boolean checkPayConfig(PayConfig cfg) {
        if (cfg == null || cfg.isChannelListEmpty()) {
            reportError(Res.string("m4399_ope_init_pay_config_error"));
            return false;
        }

        return true;
    }

    private boolean checkUser() {
        if (!SdkProvider.getInstance().getUser().isValid()) {
            // Uses code 7 instead of the code 5 that reportError sends, so listeners can tell a
            // user problem apart from other validation errors.
            PayDispatch.getInstance().dispatchResult(new AlResult<Void>(7, false,
                    Res.string("m4399_ope_user_invalid")));
            return false;
        }

        return true;
    }

    /**
     * Check order before submit for payment.
     *
     * @param order The order is ready to submit.
     * @return Returns true if the order is valid, or false.
     */
    private boolean checkOrder(Order order) {
        // Check Mark.
        String mark = order.mark();
        if (TextUtils.isEmpty(mark)) {
            reportError(Res.getString(Res.string("m4399_ope_pay_error_mark_empty")));
            return false;
        }
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            reportError(Res.getString(Res.string("m4399_ope_pay_error_mark_length_exceed")));
            return false;
        }
        // Every character must appear in Order.MARK_CHARSETS, and the first illegal character is
        // placed into the error message.
        for (int i = 0; i < mark.length(); i++) {
            if (Order.MARK_CHARSETS.indexOf(mark.charAt(i)) == -1) {
                reportError(Res.getString(Res.string("m4399_ope_pay_error_mark_contains_illegal_char"),
                        mark.charAt(i)));
                return false;
            }
        }

        // Check Money.
        int money = order.money();
        if (money < MIN_MONEY || money > MAX_MONEY) {
            reportError(Res.string("m4399_ope_pay_error_money_exceed_limit"));
            return false;
        }

        // Check Commodity.
        String commodity = order.commodity();
        // A null or empty commodity skips both commodity checks and is accepted.
        if (!TextUtils.isEmpty(commodity)) {
            // Doubling the length and comparing it with 64 allows at most 32 characters: 32 gives
            // 64 and passes, while 33 gives 66 and fails.
            if (commodity.length() * 2 > 64) {
                reportError(Res.string("m4399_ope_pay_error_commodity_length_exceed"));
                return false;
            }
            if (commodity.contains("&")) {
                reportError(Res.getString(Res.string("m4399_ope_pay_error_commodity_contains_illegal_char"),
                        '&'));
                return false;
            }
        }

        return true;
    }

    private boolean checkInit() {
        if (!OperateInitializer.isInitialized()) {
            reportError(Res.string("m4399_login_error_not_init"));
            return false;
        }

        return true;
    }

    /**
     * Both overloads dispatch the same failed result with code 5; one takes a resource id and the
     * other a ready message string.
     */
    private void reportError(int resId) {
        PayDispatch.getInstance().dispatchResult(new AlResult<Void>(5, false, resId));
    }

    private void reportError(String error) {
        PayDispatch.getInstance().dispatchResult(new AlResult<Void>(5, false, error));
    }

    /**
     * The && chain short-circuits, so only the first failing check dispatches an error. The
     * initialization check runs last, after the order has already been validated.
     */
    boolean canPay(Order order, PayConfig cfg, Activity hostActivity) {
        return checkActivity(hostActivity)
                && checkPayConfig(cfg)
                && checkUser()
                && checkOrder(order)
                && checkInit();
    }
}
