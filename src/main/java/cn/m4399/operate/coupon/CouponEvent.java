/*
 * Defines coupon-flow event codes and wraps them as bus events; tag builds the class-and-code key
 * for a code, and obtain builds an event carrying that code.
 */
package cn.m4399.operate.coupon;

import android.support.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

@Keep
public class CouponEvent extends XEvent {
    // 用户中心点击【取消】
    public static final int USER_CENTER_CANCEL = 1;
    // 用户中心显示
    public static final int USER_CENTER_OPEN = 2;
    public static final int BOX_DOWNLOAD_CLOSE = 3;
    public static final int BOX_DOWNLOAD_OPEN = 4;

    public CouponEvent(int code) {
        super(code);
    }

    public static XEventTag tag(int code) {
        return new XEventTag(CouponEvent.class, code);
    }

    /**
     * Each call allocates a new event; nothing is pooled or reused.
     */
    public static CouponEvent obtain(int what) {
        return new CouponEvent(what);
    }
}
