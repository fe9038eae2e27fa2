/*
 * Maps one stored pay order between three forms: a pay-flow OrderModel, a database Cursor row and
 * a value array for writing. fromCursor and toValues must keep the same column order of 19
 * columns. fromPayOrder takes the user, server and game name from SdkProvider, and the game union
 * from the pay config, at the moment it is called.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;
import android.support.annotation.NonNull;

import cn.m4399.operate.Coupon;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

/**
 * One row of the order table, with the columns in table order.
 */
public class OrderDbModel {
    public String userId;
    public String userName;
    public String serverId;
    public String gameName;
    public String gameUnion;
    public int money;
    public String commodity;
    public String mark;
    public String passThrough;
    public boolean supportExcess;
    public String channelId;
    public int payable;
    public String payId;
    public String couponId;
    public String couponName;
    public int couponAmount;
    public long createAt;
    public int status;
    public int deliverState;

    /**
     * Captures the current user and config when the order is stored, so a later user switch does
     * not change the row. deliverState is left at 0, and the coupon fields stay null or 0 when the
     * order has no coupon.
     */
    static OrderDbModel fromPayOrder(OrderModel order) {
        OrderDbModel model = new OrderDbModel();
        UserModel user = SdkProvider.getInstance().getUser();
        model.userId = user.uid;
        model.userName = user.name;
        model.serverId = user.server;
        model.gameName = SdkProvider.getInstance().getConfig().basic.name;
        model.gameUnion = PayDispatch.getInstance().getPayConfig().gameUnion;
        model.money = order.origin.money();
        model.commodity = order.origin.commodity();
        model.mark = order.origin.mark();
        model.passThrough = order.origin.passthrough();
        model.supportExcess = order.origin.supportExcess();
        model.channelId = order.getChannelId();
        model.payable = order.getPayMoney();
        model.payId = order.getPayId();
        Coupon coupon = order.getCoupon();
        if (coupon != null) {
            model.couponId = coupon.id;
            model.couponName = coupon.name;
            model.couponAmount = coupon.quota;
        }
        model.createAt = order.getCreateAt();
        model.status = order.getStatus();
        return model;
    }

    /**
     * Reads columns 0 to 18 by position, so the query has to select them in exactly the order
     * toValues writes them.
     */
    static OrderDbModel fromCursor(Cursor cursor) {
        OrderDbModel model = new OrderDbModel();
        model.userId = cursor.getString(0);
        model.userName = cursor.getString(1);
        model.serverId = cursor.getString(2);
        model.gameName = cursor.getString(3);
        model.gameUnion = cursor.getString(4);
        model.money = cursor.getInt(5);
        model.commodity = cursor.getString(6);
        model.mark = cursor.getString(7);
        model.passThrough = cursor.getString(8);
        // The boolean is stored as an integer: 1 means true, and any other value means false.
        model.supportExcess = cursor.getInt(9) == 1;
        model.channelId = cursor.getString(10);
        model.payable = cursor.getInt(11);
        model.payId = cursor.getString(12);
        model.couponId = cursor.getString(13);
        model.couponName = cursor.getString(14);
        model.couponAmount = cursor.getInt(15);
        // createAt is stored as text; a value that is not a number makes Long.parseLong throw
        // NumberFormatException.
        model.createAt = Long.parseLong(cursor.getString(16));
        model.status = cursor.getInt(17);
        model.deliverState = cursor.getInt(18);
        return model;
    }

    /**
     * Uses the same order as fromCursor, with the boolean written as 1 or 0 and createAt written
     * as text. For example, supportExcess true and createAt 1500 become 1 and "1500".
     */
    Object[] toValues() {
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess ? 1 : 0, channelId, payable, payId, couponId, couponName,
                couponAmount, String.valueOf(createAt), status, deliverState};
    }

    /**
     * Lists only the order and payment fields and leaves out the user fields; deliver writes this
     * text to the log.
     */
    @NonNull
    @Override
    public String toString() {
        return "OrderDbModel{" +
                "payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", money=" + money +
                ", payable=" + payable +
                ", channelId='" + channelId + '\'' +
                ", status=" + status +
                ", deliverState=" + deliverState +
                '}';
    }
}
