/*
 * Decides whether an order belongs to the current user and matches the coupon selection it was
 * bound to.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;

class OrderMatcher {
    final String uid;
    final int type;
    final String prefix;
    String tag;
    int number;

    OrderMatcher(int type, String prefix) {
        uid = SdkProvider.getInstance().getUser().uid;
        this.type = type;
        this.prefix = prefix;
    }

    void bind(String tag, int number) {
        this.tag = tag;
        this.number = number;
    }

    /**
     * The origin mark plus the current uid must equal the stored prefix plus the uid captured at
     * construction. A user switch since construction normally fails the match.
     */
    boolean matchOrder(OrderModel orderModel) {
        Order origin = orderModel.origin;
        String uid = SdkProvider.getInstance().getUser().uid;
        return TextUtils.equals(origin.mark() + uid, prefix + this.uid);
    }

    /**
     * A coupon order matches only when its coupon id equals the bound tag and its pay money equals
     * the bound number. An order without a coupon matches only when the bound tag is null or
     * empty.
     */
    boolean matchCurrent(OrderModel orderModel) {
        if (orderModel.hasCoupon()) {
            if (!TextUtils.equals(orderModel.getCouponId(), tag)) {
                return false;
            }
            return number == orderModel.getPayMoney();
        } else {
            return TextUtils.isEmpty(tag);
        }
    }
}
