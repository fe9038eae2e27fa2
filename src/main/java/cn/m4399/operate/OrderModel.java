/*
 * Holds the state of one order being paid: the chosen channel, the amount that channel charges
 * (assign), an optional coupon, the pay id and free-form extras. create picks the excess or the
 * normal subclass from the order's supportExcess flag; the two differ in which channels and
 * coupons qualify and in how the commodity line is built. Channels, coupons and recharge status
 * are looked up on the PayDispatch singleton on every call, so answers follow its current state.
 * commitCoupon records the coupon and amount in pricing, which checkPayment and isPayable later
 * compare against.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单的信息与逻辑处理，同时是渠道和优惠的查询入口。
 */
public abstract class OrderModel {
    public static final String KAPWD_KEY = "kapwd";
    public static final String KASTR_KEY = "kastr";
    public final Map<String, String> extras = new HashMap<>();
    /**
     * Built from the order's own money and mark at construction, so later calls to setMark do not
     * reach it.
     */
    public final OrderMatcher pricing;
    public final Order origin;
    protected Currency currency;
    protected String channelId;
    /**
     * Amount charged on the selected channel; stays 0 until selectChannel or setAssign sets it.
     */
    protected int assign;
    private String couponId;
    private String payId;
    private String mark;
    /**
     * Milliseconds from System.currentTimeMillis, set only together with payId; 0 until setPayId
     * is called.
     */
    private long createAt;

    protected OrderModel(Order order) {
        origin = order;
        pricing = new OrderMatcher(order.money(), order.mark());
    }

    public static OrderModel create(Order order) {
        return order.supportExcess() ? new ExcessOrderModel(order) :
                new NormalOrderModel(order);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * 切换当前使用的支付渠道。在调用此方法后，会自动清空之前已设置的扩展数据。
     *
     * @param channelId 渠道的 id
     * @see #extras
     * @see #putExtra(String, CharSequence)
     */
    public void selectChannel(String channelId) {
        this.channelId = channelId;
        int money = origin.money();
        // The coupon is read here, so it has to be set before the channel for it to affect assign;
        // with money 100 and a coupon covering it on a non-special channel, assign becomes 100
        // unchanged.
        if (!CodeSets.isSpecialCode(channelId) && canApplyCurrentCoupon()) {
            assign = money;
        } else {
            // Otherwise the channel works out the amount from the money and the order's excess and
            // commodity flags.
            assign = findChannel(channelId).resolveMoneyRank(money,
                    origin.supportExcess(), origin.hasCommodity());
        }
        extras.clear();
    }

    /**
     * 设置渠道应付额。
     *
     * @param assign 渠道的应付额
     */
    public void setAssign(int assign) {
        this.assign = assign;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMark() {
        return mark;
    }

    /**
     * 设置使用的优惠的 id。
     *
     * @param couponId 用户选择的优惠的 id
     */
    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public boolean hasCoupon() {
        // Needs both a non-empty id and a coupon that PayDispatch still finds for that id.
        return !TextUtils.isEmpty(couponId) && getCoupon() != null;
    }

    public Coupon getCoupon() {
        return PayDispatch.getInstance().getChannelState().findCoupon(couponId);
    }

    /**
     * 设置充值的支付 id，同时记录创建时间。
     *
     * @param payId 充值的支付 id
     */
    public void setPayId(String payId) {
        this.payId = payId;
        this.createAt = System.currentTimeMillis();
    }

    /**
     * 增加扩展数据。
     *
     * @param key   字段 key
     * @param value 扩展字段的 value
     * @return 订单模型实例
     */
    public OrderModel putExtra(String key, CharSequence value) {
        // The value goes through String.valueOf, so a null CharSequence is stored as the text
        // "null".
        extras.put(key, String.valueOf(value));
        return this;
    }

    /**
     * 判断订单是否可以使用某个优惠。
     *
     * @param money  用于满减优惠计算的支付额
     * @param coupon 希望判断是否可用于当前支付金额的优惠
     * @return 该优惠是否可用来支付当前的订单金额
     */
    public boolean isCouponApplicable(int money, Coupon coupon) {
        // Compares against the amount passed in: with minRecharge 60, money 50 gives false and
        // money 60 gives true if the coupon is usable.
        return coupon != null && coupon.isUsable() && money >= coupon.minRecharge;
    }

    public boolean isChannelUsable(String channel) {
        PayChannel result = findChannel(channel);
        // An unknown channel id yields false, so the subclass check only ever sees real channels.
        return result != null && checkChannel(result);
    }

    public abstract boolean checkChannel(PayChannel channel);

    protected boolean canApplyCoupon(Coupon coupon) {
        // Checks against the full order money, not against assign.
        return coupon != null && coupon.isApplicableTo(origin.money());
    }

    public boolean canApplyCurrentCoupon() {
        return canApplyCoupon(getCoupon());
    }

    /**
     * 记录当前使用的优惠及支付额。
     */
    public void commitCoupon() {
        // Binds the current couponId (possibly null) with the pay amount at this moment, so call
        // it after the channel and coupon are final.
        pricing.bind(couponId, getPayMoney());
    }

    public boolean checkPayment() {
        return pricing.matchCurrent(this);
    }

    public abstract boolean canUseCoupon(String channel, Coupon coupon);

    public Commodity buildPayItem() {
        // Looks the coupon up directly, so an id that no longer resolves builds the default item.
        Coupon coupon = findCoupon(couponId);
        return coupon == null ? buildDefaultPayItem() : buildCouponPayItem(coupon);
    }

    protected abstract Commodity buildDefaultPayItem();

    protected abstract Commodity buildCouponPayItem(Coupon coupon);

    protected final Coupon findCoupon(String couponId) {
        return PayDispatch.getInstance().getChannelState().findCoupon(couponId);
    }

    protected final PayChannel findChannel(String channel) {
        return PayDispatch.getInstance().getPayConfig().findChannel(channel);
    }

    public String getChannelId() {
        return channelId;
    }

    public PayChannel getChannel() {
        return findChannel(channelId);
    }

    public int getAssign() {
        return assign;
    }

    public int getPayMoney() {
        if (hasCoupon()) {
            // A coupon that applies to the whole order money makes the payment 0.
            if (canApplyCurrentCoupon()) {
                return 0;
            } else {
                Coupon coupon = getCoupon();
                // A missing or available channel pays the full assign; otherwise the quota is
                // subtracted, e.g. assign 100 and quota 20 give 80.
                return getChannel() == null || getChannel().isAvailable() ? assign :
                        (assign - coupon.quota);
            }
        } else {
            return assign;
        }
    }

    public String getCouponId() {
        return couponId;
    }

    public String getPayId() {
        return payId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public int getStatus() {
        // Reads the shared recharge status, not one kept per order; toString calls this too.
        return PayDispatch.getInstance().getRechargeStatus().code;
    }

    public boolean isPayable() {
        return pricing.matchOrder(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "OrderModel{" +
                "extra=" + extras +
                ", origin=" + origin +
                ", currency=" + currency +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", couponId='" + couponId + '\'' +
                ", payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + getStatus() +
                '}';
    }

    /**
     * 比值计费。
     */
    private static class ExcessOrderModel extends OrderModel {

        protected ExcessOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean checkChannel(PayChannel channel) {
            // The channel must not be in maintenance state and must allow the order money under
            // the order's excess and commodity flags.
            return !channel.inMtState && channel.isAllowedFor(origin.money(),
                    origin.supportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean canUseCoupon(String channel, Coupon coupon) {
            PayChannel payChannel = findChannel(channel);
            // An available channel takes no coupon, matching getPayMoney, which charges such a
            // channel the full assign.
            if (payChannel == null || payChannel.inMtState || payChannel.isAvailable()) {
                return false;
            }

            int payMoney = origin.money();
            final boolean isExcessSupported = origin.supportExcess();
            final boolean hasCommoditySupported = origin.hasCommodity();
            // The channel must accept the reduced amount: money 100 with quota 30 checks 70.
            return isCouponApplicable(payMoney, coupon) && payChannel.isAllowedFor(payMoney -
                    coupon.quota, isExcessSupported, hasCommoditySupported);
        }

        @Override
        public Commodity buildDefaultPayItem() {
            if (origin.hasCommodity()) {
                // 超出订单金额的部分作为附加说明
                final int excess = assign - origin.money();
                // When assign does not exceed the money, the commodity is shown with no second
                // line.
                if (excess > 0) {
                    return new Commodity(origin.commodity()).setSecond(
                            excess * currency.currencyRate + currency.currencyName);
                }
                return new Commodity(origin.commodity());
            } else {
                return new Commodity(assign * currency.currencyRate + currency.currencyName);
            }
        }

        @Override
        public Commodity buildCouponPayItem(Coupon coupon) {
            if (origin.hasCommodity()) {
                return new Commodity(origin.commodity());
            } else {
                // With a coupon the shown amount comes from the order money, not from assign.
                return new Commodity(origin.money() * currency.currencyRate + currency.currencyName);
            }
        }
    }

    /**
     * 非比值计费。
     */
    private static class NormalOrderModel extends OrderModel {

        protected NormalOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean checkChannel(PayChannel channel) {
            // The channel has to support the exact order money.
            return !channel.inMtState && channel.supportsPrice(origin.money());
        }

        @Override
        public boolean canUseCoupon(String channel, Coupon coupon) {
            PayChannel payChannel = findChannel(channel);
            // Maintenance state or a coupon that does not fit the order money fails before the
            // price check.
            if (payChannel == null || payChannel.inMtState ||
                    !isCouponApplicable(origin.money(), coupon)) {
                return false;
            }
            return !payChannel.isAvailable() && payChannel.supportsPrice(origin.money() -
                    coupon.quota);
        }

        @Override
        public Commodity buildDefaultPayItem() {
            if (origin.hasCommodity()) {
                return new Commodity(origin.commodity());
            } else {
                return new Commodity(assign * currency.currencyRate + currency.currencyName);
            }
        }

        @Override
        public Commodity buildCouponPayItem(Coupon coupon) {
            // A coupon does not change the shown item for this model.
            return buildDefaultPayItem();
        }
    }
}
