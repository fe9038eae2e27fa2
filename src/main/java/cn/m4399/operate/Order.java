package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Order: Pay. Structure provided in {@link OperateCenter#recharge(android.app.Activity, Order,
 * OperateCenter.OnRechargeFinishedListener)}, holding the details of the payment.
 *
 * @see OperateCenter.OnRechargeFinishedListener
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Order {
    // A public, non-final static, so any code can change these limits at runtime.
    public static int MARK_MAX_LENGTH = 35;
    public static String MARK_CHARSETS =
            "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|" +
                    "-";

    protected final int amount;
    protected final String markText;
    // Defaults to empty, so hasCommodity() is false unless commodity() is called.
    protected String commodityName = "";
    // Defaults to an empty JSON object string.
    protected String passthroughData = "{}";
    protected boolean excessEnabled;

    /**
     * Construct an order object through the amount and a brief description about where the money
     * spent. Excess support defaults to the config's setting.
     *
     * @param money The payment amount paid for this order.
     * @param mark  Some descriptions about the payment.
     */
    public Order(int money, String mark) {
        this.amount = money;
        this.markText = mark;
        // The config is read once at construction; orders created before setConfig get no excess.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        this.excessEnabled = config != null && config.isSupportExcess();
    }

    /**
     * Optional: assign the commodity name.
     *
     * @param commodityName The commodity of this transaction.
     * @return This order.
     */
    public Order commodity(String commodityName) {
        this.commodityName = commodityName;
        return this;
    }

    /**
     * Set whether the payment supports excess.
     *
     * @param enabled The excess flag.
     * @return This order.
     */
    public Order supportExcess(boolean enabled) {
        this.excessEnabled = enabled;
        return this;
    }

    /**
     * Some of the data you want to pass through.
     *
     * @param passthrough Extra internal data.
     * @return This order.
     */
    public Order passthrough(String passthrough) {
        this.passthroughData = passthrough;
        return this;
    }

    public int money() {
        return amount;
    }

    public String mark() {
        return markText;
    }

    public String commodity() {
        return commodityName;
    }

    public boolean hasCommodity() {
        // TextUtils treats both null and "" as empty, so commodity(null) also means no commodity.
        return !TextUtils.isEmpty(commodityName);
    }

    public boolean supportExcess() {
        return excessEnabled;
    }

    public String passthrough() {
        return passthroughData;
    }

    @NonNull
    @Override
    public String toString() {
        return "Order{" +
                "mMoney=" + amount +
                ", mMark='" + markText + '\'' +
                ", mCommodity='" + commodityName + '\'' +
                ", mPassthrough='" + passthroughData + '\'' +
                ", mSupportExcess=" + excessEnabled +
                '}';
    }
}
