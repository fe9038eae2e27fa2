/*
 * Base for one page of the payment dialog. Subclasses implement bindPage to fill and wire their
 * page view, and reuse the helpers here. The view helpers look up children by id and skip missing
 * ones, except bindOrderInfo. The getters read the shared payment state from the PayDispatch
 * singleton, and the user from SdkProvider, on every call; nothing is cached in this class.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;

import java.util.List;

/**
 * 支付弹窗的一部分。
 */
public abstract class PayPage {
    /**
     * 覆写此方法实现并添加自己的支付渠道。
     *
     * @param activity     支付弹窗的主 Activity
     * @param pageContents 支付渠道的视图
     * @param focus        是否获得焦点
     * @param isAtTop      是否保持在主 Activity 的顶层
     * @param listener     支付状态监听回调
     * @param callback     支付结果的回调
     */
    public abstract void bindPage(AbsActivity activity, View pageContents, boolean focus, boolean isAtTop, StateListener listener, ResultCallback4 callback);

    /**
     * The back button calls activity.onBackPressed, so back within the page acts like the system
     * back key for that activity.
     */
    protected Navigation createNavigation(final AbsActivity activity, View pageContents) {
        return new Navigation(pageContents).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    protected final void setTextById(View page, int res, int stringRes) {
        TextView textView;
        // A missing view id is ignored, but a found view that is not a TextView throws
        // ClassCastException.
        if ((textView = (TextView) page.findViewById(res)) != null) {
            textView.setText(stringRes);
        }
    }

    protected final void bindClick(View pageContents, int res, View.OnClickListener action) {
        View view;
        if ((view = pageContents.findViewById(res)) != null) {
            // Made clickable and focusable so views that are not buttons by default also take taps
            // and key focus.
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(action);
        }
    }

    /**
     * 绑定订单的关键信息。接入方可以覆写该函数以设置显示内容。
     *
     * @param pageContents 当前支付方式的页面视图
     */
    protected void bindOrderInfo(View pageContents) {
        // Unlike the helpers above, both lookups below are unchecked, so a layout lacking either
        // id throws NullPointerException. The payable text is the plain integer from getPayMoney,
        // for example "6" for 6.
        final OrderModel order = getOrder();
        order.getAssign();
        final int rmb = order.getPayMoney();

        ((TextView) pageContents.findViewById(Res.id("m4399_ope_pay_order_commodity")))
                .setText(order.buildPayItem().displayText());
        ((TextView) pageContents.findViewById(Res.id("m4399_ope_pay_order_payable")))
                .setText(String.valueOf(rmb));
    }

    /**
     * 当前支付的订单信息
     *
     * @return 订单信息
     */
    protected final OrderModel getOrder() {
        // Each call reads the singleton afresh, so a page sees whatever order the dispatcher holds
        // at that moment.
        return PayDispatch.getInstance().getRechargeOrder();
    }

    /**
     * 当前登录用户。
     *
     * @return 全局登录状态
     */
    protected final UserModel getCurrentUser() {
        return SdkProvider.getInstance().getUser();
    }

    /**
     * 当前支付状态
     *
     * @return 当前支付状态
     */
    protected final PayConfig getPayState() {
        return PayDispatch.getInstance().getPayConfig();
    }

    /**
     * 支付渠道状态
     *
     * @return 支付渠道
     */
    protected final CouponList getPayChannel() {
        return PayDispatch.getInstance().getChannelState();
    }

    /**
     * 主要支付渠道的信息。
     *
     * @return 主要的支付方式
     */
    protected final List<Coupon> getPaymentItems() {
        return PayDispatch.getInstance().getChannelList();
    }

    /**
     * 其它支付方式。
     *
     * @return 其它一些支付方式
     */
    protected final List<Coupon> getSelectedItems() {
        return PayDispatch.getInstance().getOtherChannelList();
    }
}
