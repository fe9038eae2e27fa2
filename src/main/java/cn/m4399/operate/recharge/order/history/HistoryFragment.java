/*
 * Shows a list with one row per order from the order history of PayDispatch. A back button calls
 * onNavigationBack. Each row is filled by OrderHolder from an OrderDbModel, and the colour of the
 * status text comes from PayStatus.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.Navigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recent pay orders of the current user, from the local order history, newest first.
 */
public class HistoryFragment extends AbsFragment {

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        // The navigation bar is built over rootView, so it has to be set up in initViews, after
        // the layout is inflated.
        new Navigation(rootView)
                .title(Res.string("m4399_ope_pay_history_title"))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNavigationBack();
                    }
                });

        // With no order history the list still gets an adapter, but it stays empty.
        OrderHistory history = PayDispatch.getInstance().getOrderHistory();
        List<OrderDbModel> orders = history == null ? new ArrayList<OrderDbModel>()
                : Arrays.asList(history.getAllOrders());
        ListView list = findView(Res.id("m4399_ope_pay_history_list"));
        list.setAdapter(new AlAdapter<>(list, orders, OrderHolder.class,
                Res.layout("m4399_ope_pay_history_item")));
    }

    /**
     * Handed to AlAdapter as a class; onBindView caches the row's five text views, and onBindData
     * fills them for each order.
     */
    private static class OrderHolder extends AlViewHolder {
        TextView commodity, money, time, status, payId;

        @Override
        protected void onBindView(View itemView) {
            commodity = itemView.findViewById(Res.id("m4399_ope_pay_history_commodity"));
            money = itemView.findViewById(Res.id("m4399_ope_pay_history_money"));
            time = itemView.findViewById(Res.id("m4399_ope_pay_history_time"));
            status = itemView.findViewById(Res.id("m4399_ope_pay_history_status"));
            payId = itemView.findViewById(Res.id("m4399_ope_pay_history_pid"));
        }

        @Override
        protected void onBindData(int position, Object data) {
            OrderDbModel order = (OrderDbModel) data;
            PayStatus payStatus = new PayStatus(order.status);
            // An order without a commodity name shows the game name instead.
            commodity.setText(TextUtils.isEmpty(order.commodity) ? order.gameName : order.commodity);
            // Shows the payable amount, as a plain integer, rather than the original money.
            money.setText(String.valueOf(order.payable));
            // createAt is in milliseconds and is formatted in the device's default locale.
            time.setText(AlText.toDate(order.createAt, "yyyy-MM-dd HH:mm"));
            status.setText(payStatus.historyText);
            status.setTextColor(Res.getColor(payStatus.color));
            payId.setText(order.payId);
        }
    }
}
