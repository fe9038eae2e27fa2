/*
 * Handles taps on a coupon's action button by branching on the coupon's button func string: it
 * opens the coupon through a game-box intent with a trace path, requests the coupon through
 * FollowUpApi, or backs out of the current activity. The holder and coupon are kept so
 * CouponUseResultListener can update the same row after the request returns. Every tap is reported
 * through the holder whichever branch ran.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

// 处理优惠券底部“使用”按钮点击事件
class ActionClickListener implements View.OnClickListener {

    final PayStatus.CouponItemHolder holder;
    final RechargeStatus.CouponInfo couponInfo;

    ActionClickListener(PayStatus.CouponItemHolder holder, RechargeStatus.CouponInfo couponInfo) {
        this.holder = holder;
        this.couponInfo = couponInfo;
    }

    @Override
    public void onClick(View v) {
        // Unknown func values fall to default and do nothing except the report at the end.
        switch (couponInfo.button.func) {
            case "get_at_gamebox":
                AbsActivity act = PayStatus.activityRef.get();
                if (AlChecker.isActivityValid(act)) {
                    new GameBoxIntentBuilder().withCoupon(couponInfo.id).setTrace(
                            new UrlBuilder().appendSegment(Res.getString(Res.string("m4399_ope_pay_success_complex_trace")))
                                    .appendSegment(Res.getString(Res.string("m4399_ope_coupon_use_trace"))))
                            .launch(act);
                }
                break;
            case "get_at_sdk":
                // Passing this lets the result listener reach the same holder and couponInfo when
                // the request finishes.
                new FollowUpApi().requestCoupon(couponInfo.id, new CouponUseResultListener(this));
                break;
            case "exit":
                AbsActivity ctx = PayStatus.activityRef.get();
                if (AlChecker.isActivityValid(ctx)) {
                    ctx.onBackPressed();
                }
                break;
            default:
                break;
        }

        // Runs after every branch, including default and the cases where no valid activity was
        // found, so each tap is reported.
        this.holder.reportCoupon(this.couponInfo);
    }
}
