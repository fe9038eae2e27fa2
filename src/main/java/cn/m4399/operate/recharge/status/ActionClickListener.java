package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.TraceBuilder;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;

// 处理优惠券底部“使用”按钮点击事件
class ActionClickListener implements View.OnClickListener {

    final CouponStatus.CouponItemHolder holder;
    final RechargeStatus.CouponInfo couponInfo;

    ActionClickListener(CouponStatus.CouponItemHolder holder, RechargeStatus.CouponInfo couponInfo) {
        this.holder = holder;
        this.couponInfo = couponInfo;
    }

    @Override
    public void onClick(View v) {
        // The action type decides the click path; an unknown type does nothing here but still
        // reaches the holder callback below.
        switch (couponInfo.useAction.type) {
            case "get_at_gamebox":
                AbsActivity act = (AbsActivity) CouponStatus.activityRef.get();
                if (AlChecker.isActivityValid(act)) {
                    // Opens the game box on this coupon, with a trace built from two resource
                    // strings, and only while the activity is still valid.
                    new GameBoxLauncher().coupon(couponInfo.id).trace(
                            new TraceBuilder().append(Res.getString(Res.string("m4399_ope_pay_success_complex_trace")))
                                    .append(Res.getString(Res.string("m4399_ope_coupon_use_trace"))))
                            .launch(act);
                }
                break;
            case "get_at_sdk":
                // This path is asynchronous: the result arrives later through
                // CouponUseResultListener, after onActionHandled has already run.
                new FollowUpApi().useCoupon(couponInfo.id, new CouponUseResultListener(this));
                break;
            case "exit":
                AbsActivity ctx = (AbsActivity) CouponStatus.activityRef.get();
                if (AlChecker.isActivityValid(ctx)) {
                    ctx.onBackPressed();
                }
                break;
            default:
                break;
        }

        // Runs for every action type, before any asynchronous result arrives.
        this.holder.onActionHandled(this.couponInfo);
    }
}
