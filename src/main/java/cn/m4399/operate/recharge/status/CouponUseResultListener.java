/*
 * Reacts to the coupon request started by ActionClickListener. When the result succeeds with code
 * 200, it restyles the row's operation view and resets the coupon's button. It then chooses
 * separately how to show the message. Code 11808 shows a confirm dialog titled with the
 * HTML-rendered message, and every other code, including a 200 success, shows the message as a
 * toast.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.text.Html;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.toolbox.JSONModel;

// 处理“使用优惠券”的异步请求结果。
class CouponUseResultListener implements AlListener<JSONModel> {

    final ActionClickListener outer;

    CouponUseResultListener(ActionClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onFinished(AlResult<JSONModel> result) {
        // Both success() and code 200 are required; a successful result with any other code leaves
        // the row unchanged.
        if (result.success() && result.code() == 200) {
            // 使用成功，更新按钮的文字和样式
            this.outer.holder.operationView.setText(Res.string("m4399_ope_coupon_use"));
            this.outer.holder.operationView.setTextColor(
                    Res.getColor(Res.color("m4399_ope_pay_orange_ffa92d")));
            this.outer.holder.operationView.setBackgroundResource(
                    Res.drawable("m4399_ope_ripple_pay_success_coupon_use"));

            // 标记已使用
            this.outer.couponInfo.button.reset();
        }

        // This check is independent of the one above, so a successful result also reaches the
        // toast branch.
        if (result.code() == 11808) {
            // 该错误码以对话框提示
            Activity activity = (Activity) PayStatus.activityRef.get();
            if (AlChecker.isActivityValid(activity)) {
                new ConfirmDialog(activity,
                        new AbsDialog.Builder().title(Html.fromHtml(result.message()))
                                .positiveButton(Res.string("m4399_record_menu_introduce_btn"),
                                        new CouponDismissListener(this))).show();
            }
        } else {
            ActivityExt.toast(result.message());
        }
    }
}
