/*
 * Extends a payment order with values known after payment, such as user, server, payable amount,
 * payment id, coupon, and currency name and rate. conclude() folds these into a commodity name and
 * an amount of in-game currency. This class never assigns the added fields, so its getters return
 * null, false or zero until they are set elsewhere.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

/**
 * Order for pay, to be finished.
 */
@SuppressWarnings("unused")
public class OrderFinished extends Order {
    protected String userIdValue;
    protected String userNameValue;
    protected String serverIdValue;
    protected boolean cardFlag;
    protected int payableAmount;
    protected String payIdValue;
    protected String couponNameValue;
    protected int couponAmountValue;
    protected String cyNameValue;
    /**
     * Multiplies payment units into currency units; every nonzero currency result scales by it, so
     * a zero rate yields zero currency.
     */
    protected int cyRateValue;

    /**
     * Construct an order object through the amount and a brief description about where the money
     * spent.
     *
     * @param money The payment amount paid for this order.
     * @param mark  Some descriptions about the payment.
     */
    public OrderFinished(int money, String mark) {
        super(money, mark);
    }

    public String userId() {
        return userIdValue;
    }

    public String userName() {
        return userNameValue;
    }

    public String serverId() {
        return serverIdValue;
    }

    public int payable() {
        return payableAmount;
    }

    public String payId() {
        return payIdValue;
    }

    /**
     * A coupon counts only when its name is non-empty; a nonzero couponAmountValue alone does not
     * enable it.
     */
    public boolean hasCoupon() {
        return !TextUtils.isEmpty(couponNameValue);
    }

    public String couponName() {
        return couponNameValue;
    }

    public int couponAmount() {
        return couponAmountValue;
    }

    public String cyName() {
        return cyNameValue;
    }

    public int cyRate() {
        return cyRateValue;
    }

    /**
     * Returns the commodity name, or an empty string, paired with the currency amount to grant.
     */
    public Pair<String, Integer> conclude() {
        String finalCommodity = "";
        int currencyAmount = 0;

        final boolean hasCoupon = hasCoupon();

        if (excessEnabled) {
            // Only the part paid above the base amount counts, clamped at zero: amount 10 with
            // payable 25 gives 15, while payable 5 gives 0.
            int deductAmount = Math.max(payableAmount - amount, 0);
            if (hasCommodity()) {
                finalCommodity = commodityName;
                // The coupon value is added only when cardFlag is also set.
                if (hasCoupon && cardFlag) {
                    // For example, deduct 15 and coupon 2 at rate 10 give 150 + 20 = 170.
                    currencyAmount =
                            deductAmount * cyRateValue + couponAmountValue * cyRateValue;
                } else {
                    currencyAmount = deductAmount * cyRateValue;
                }
            } else {
                if (hasCoupon && cardFlag) {
                    // Without a commodity, the whole payable amount converts: payable 25 at rate
                    // 10 gives 250.
                    currencyAmount = payableAmount * cyRateValue + couponAmountValue * cyRateValue;
                } else {
                    currencyAmount = payableAmount * cyRateValue;
                }
            }
        } else {
            // Without excess, a named commodity grants no currency; otherwise the base amount
            // converts, so 10 at rate 10 gives 100.
            if (hasCommodity()) {
                finalCommodity = commodityName;
            } else {
                currencyAmount = amount * cyRateValue;
            }
        }
        return new Pair<>(finalCommodity, currencyAmount);
    }

    @NonNull
    @Override
    public String toString() {
        return "OrderFinished{" +
                "mUserId='" + userIdValue + '\'' +
                ", mUserName='" + userNameValue + '\'' +
                ", mServerId='" + serverIdValue + '\'' +
                ", mIsCard=" + cardFlag +
                ", mPayable=" + payableAmount +
                ", mPayId='" + payIdValue + '\'' +
                ", mCouponName='" + couponNameValue + '\'' +
                ", mCouponAmount=" + couponAmountValue +
                ", mCyName='" + cyNameValue + '\'' +
                ", mCyRate=" + cyRateValue +
                ", mMoney=" + amount +
                ", mMark='" + markText + '\'' +
                ", mCommodity='" + commodityName + '\'' +
                ", mPassthrough='" + passthroughData + '\'' +
                ", mSupportExcess=" + excessEnabled +
                "} ";
    }
}
