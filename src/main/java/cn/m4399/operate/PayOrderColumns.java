/*
 * Holds string column names for pay order records, grouped into user and game, order content,
 * payment and coupon, and creation, status and delivery fields; implementing BaseColumns adds the
 * standard _ID and _COUNT names alongside them.
 */
package cn.m4399.operate;

import android.provider.BaseColumns;

final class PayOrderColumns implements BaseColumns {

    static final String USER_ID = "userId";
    static final String USER_NAME = "userName";
    static final String SERVER_ID = "serverId";
    static final String GAME_NAME = "gameName";
    static final String GAME_UNION = "gameUnion";

    static final String MONEY = "money";
    static final String COMMODITY = "commodity";
    static final String MARK = "mark";
    static final String PASS_THROUGH = "passThrough";
    static final String SUPPORT_EXCESS = "supportExcess";

    static final String CHANNEL_ID = "channelId";
    static final String PAY_ID = "payId";
    static final String PAYABLE = "payable";
    static final String COUPON_ID = "couponId";
    static final String COUPON_NAME = "couponName";
    static final String COUPON_AMOUNT = "couponAmount";

    static final String CREATE_AT = "createAt";
    static final String STATUS = "status";
    static final String DELIVER_STATE = "deliverState";
}
