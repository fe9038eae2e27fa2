/*
 * Base for pay-status screens. show wires the navigation bar's title and back action and then the
 * bottom confirm button, and subclasses supply setupNavigation. The header and details are filled
 * from the recharge status held by PayDispatch. PaymentQueryListener writes its code and details
 * into that same object after a query, so the view shows whatever that query last stored.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ActionCallback2;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;

// 抽象的支付状态展示入口
abstract class PayStatusPresenter {
    int statusCode;

    /**
     * 构建界面：配置导航条并绑定底部按钮。
     *
     * @param act       Activity 上下文
     * @param layout    状态界面
     * @param returning 未使用
     */
    void show(final AbsActivity act, View layout, ActionCallback2 returning) {
        initNavigation(act, layout);

        bindConfirmButton(act, layout);
    }

    // 配置导航条
    abstract void setupNavigation(AbsActivity act, Navigation navi);

    protected final void initNavigation(final AbsActivity act, View layout) {
        // The title and back action are set before the subclass hook runs, so subclasses receive a
        // bar that already has them and can add to it.
        setupNavigation(act, new Navigation(layout)
                .title(Res.string("m4399_ope_pay_status"))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        act.onBackPressed();
                    }
                }));
    }

    // 填充详情
    protected final void fillDetails(View layout) {
        TextView details = (TextView) layout.findViewById(Res.id("m4399_ope_pay_status_details"));
        String info = PayDispatch.getInstance().getPayExecutor().getDetail();
        PayStatus status = currentStatus();
        // Codes up to 2 prefer the executor's detail text rendered as HTML. For example, code 0
        // with a non-empty detail shows the formatted detail, while code 3, or code 0 with an
        // empty detail, falls back to status.details.
        if (status.code <= 2 && !TextUtils.isEmpty(info)) {
            details.setText(AlText.htmlFormat(info));
        } else {
            details.setText(status.details);
        }
    }

    // 填充头部视图
    protected final void fillHeader(View layout) {
        PayStatus status = currentStatus();

        ImageView icon = (ImageView) layout.findViewById(Res.id("m4399_ope_pay_status_ic"));
        icon.setImageResource(status.icon);

        TextView subject = (TextView) layout.findViewById(Res.id("m4399_ope_pay_status_subject"));
        subject.setTextColor(Res.getColor(status.color));
        subject.setText(status.subject);

        fillDetails(layout);
    }

    // 绑定底部按钮事件
    protected void bindConfirmButton(final AbsActivity act, View layout) {
        TextView buttonConfirm = (TextView) layout.findViewById(
                Res.id("m4399_ope_pay_view_confirm_text"));
        // Layouts without this view get no button binding and no error.
        if (buttonConfirm != null) {
            int code = currentStatus().code;
            // Codes 0 and 41 label the button as a return to the game and all other codes as a
            // retry; both labels run the same back action.
            buttonConfirm.setText(code == 0 || code == 41
                    ? Res.string("m4399_ope_pay_return_game")
                    : Res.string("m4399_ope_pay_retry"));
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.onBackPressed();
                }
            });
        }
    }

    protected final PayStatus currentStatus() {
        return PayDispatch.getInstance().getRechargeStatus();
    }

    protected final OrderModel getUser() {
        return PayDispatch.getInstance().getRechargeOrder();
    }
}
