/*
 * Handles the server reply to a coupon claim that ReceiveClickListener started. On success with
 * code 200 or 11803, it restyles the clicked coupon's button through the listener's holder,
 * disables it and sets the item's status to 3 or 4. Code 200 also enables the coupon manager and
 * refreshes the floating coupon view. Whatever the outcome, code 11808 opens a confirm dialog with
 * the HTML message, and every other code shows the message as a toast.
 */
package cn.m4399.operate.coupon;

import android.text.Html;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.toolbox.JSONModel;

class ReceiveCallback implements AlListener<JSONModel> {
    final ReceiveClickListener clickListener;

    ReceiveCallback(ReceiveClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFinished(AlResult<JSONModel> result) {
        int code = result.code();
        if (result.success()) {
            // 200 is shown as claimed and 11803 as ran out.
            if (code == 200 || code == 11803) {
                clickListener.holder.operationView.setTextColor(Res.getColor(code == 200 ? Res.color("m4399_ope_coupon_accumulated_receive_text")
                        : Res.color("m4399_ope_color_ffffff")));
                clickListener.holder.operationView.setBackgroundResource(code == 200 ? Res.drawable("m4399_ope_coupon_layer_accumulated_receive_already")
                        : Res.drawable("m4399_ope_coupon_shape_accumulated_receive_unuse"));
                clickListener.holder.operationView.setClickable(false);
                if (code == 200) {
                    CouponManager.getInstance().setEnabled(true);

                    // 刷新优惠浮标
                    SdkProvider.getInstance().getCouponProvider().refreshCouponView();
                }
                clickListener.holder.operationView.setText(result.code() == 200 ? Res.string("m4399_ope_coupon_accumulated_get_already")
                        : Res.string("m4399_ope_coupon_accumulated_ran_out_already"));
                if (result.code() == 200) {
                    clickListener.holder.applyGradient(clickListener.holder.operationView);
                }
                // Status 3 or 4 makes ReceiveClickListener ignore further clicks, and it matches
                // what CouponItemHolder draws when the row is bound again.
                clickListener.item.status = result.code() == 200 ? 3 : 4;
            }
        }

        // This check also runs after a success, so a successful claim also shows the server
        // message as a toast.
        if (code == 11808) {
            ConfirmDialog dialog = new ConfirmDialog(SdkProvider.getInstance().getActivity(), new AbsDialog.Builder()
                    .title(Html.fromHtml(result.message()))
                    .positiveButton(Res.string("m4399_record_menu_introduce_btn"), new DismissListener(this)));
            dialog.show();
        } else {
            ActivityExt.toast(result.message());
        }
    }
}
