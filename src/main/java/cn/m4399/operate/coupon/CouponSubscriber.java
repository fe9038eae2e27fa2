/*
 * Links CouponEvent bus tags to CouponManager's popup flag. Tags 1 and 3 turn popups on and then
 * continue the popup chain for the current coupon type; tags 2 and 4 turn them off. A single
 * listener is registered for all four tags and removed by reference in one call.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

class CouponSubscriber {
    private final Subscriber listener = new Subscriber() {
        @Override
        public void onEvent(XEvent event) {
            switch (event.tag.offsetId) {
                case 1:
                case 3:
                    CouponManager.getInstance().setPopupEnabled(true);
                    // TYPE_2 leads to the accumulated-coupon reminder, TYPE_3 to the next
                    // new-coupon dialog and TYPE_5 to showNewCoupon; any other type only turns
                    // popups back on.
                    switch (CouponManager.getInstance().getCouponType()) {
                        case CouponResponse.TYPE_2:
                            AccumulatedCoupon.showReminderIfNeeded();
                            break;
                        case CouponResponse.TYPE_3:
                            NewCouponDialogs.showNextAfterDismiss();
                            break;
                        case CouponResponse.TYPE_5:
                            NewCouponDialogs.showNewCoupon();
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 4:
                    CouponManager.getInstance().setPopupEnabled(false);
                    break;
            }
        }
    };

    void register() {
        XBus.singleton().register(CouponEvent.tag(1), listener);
        XBus.singleton().register(CouponEvent.tag(2), listener);
        XBus.singleton().register(CouponEvent.tag(4), listener);
        XBus.singleton().register(CouponEvent.tag(3), listener);
    }

    void unregister() {
        // Removing by listener reference drops all four tag registrations at once.
        XBus.singleton().unregister(listener);
    }
}
