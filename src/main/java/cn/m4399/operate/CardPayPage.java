/*
 * Base page for paying with a card's serial and code: it shows the order item, two inputs and a
 * grid of amounts, and leaves the payment itself to subclasses through doPay. bindPage wires these
 * views, and launch asks the user to accept a warning before paying. The warningConfirmed flag
 * lets later launches skip that dialog until either input changes. Picking an amount writes it to
 * the order's assign value and redraws the order info.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;
import cn.m4399.operate.support.component.ExpandedGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class CardPayPage extends PayPage implements ChannelModel.PayAction {
    /**
     * Filled by bindInputs and read by launch through collectParams, so bindPage must run before
     * launch.
     */
    private EditText serialInput, codeInput;
    /**
     * True once the user accepts the warning dialog; any edit to either input resets it, so
     * changed card details must be confirmed again.
     */
    private boolean warningConfirmed;

    @Override
    public void bindPage(AbsActivity host, View parent, boolean hasCoupon,
                         boolean showDialog, StateListener stateListener,
                         ResultCallback4 coupons) {
        // Only host and parent are used here; the remaining arguments are ignored by this page.
        createNavigation(host, parent).title(getOrder().getChannel().shortName);
        bindOrderInfo(parent);
        bindInputs(parent);
        bindMoneyGrid(parent);
    }

    @Override
    public void launch(final AbsActivity host, final OrderModel order, final AlListener<PayStatus> listener) {
        // Already confirmed for the current inputs, so pay straight away without showing the
        // dialog again.
        if (warningConfirmed) {
            doPay(host, collectParams(), listener);
            return;
        }

        ((AbsDialog) new ConfirmDialog(host, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_warning"))
                .width(Res.dimen("m4399_dialog_width_304"))
                .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before paying so that a later launch with the same inputs skips this
                        // dialog.
                        warningConfirmed = true;
                        dialog.dismiss();
                        doPay(host, collectParams(), listener);
                    }
                }), Res.string("m4399_ope_pay_card_confirm_message"))).show();
    }

    /**
     * Puts the current serial text into the kastr extra and the code text into kapwd on the order
     * from getOrder, and returns that same order.
     */
    private OrderModel collectParams() {
        OrderModel order = getOrder();
        order.putExtra("kastr", serialInput.getText());
        order.putExtra("kapwd", codeInput.getText());
        return order;
    }

    /**
     * Performs the payment for the order prepared by collectParams and reports the outcome through
     * listener.
     */
    protected abstract void doPay(AbsActivity host, OrderModel order, AlListener<PayStatus> listener);

    /**
     * Run again from the money grid after each new price is assigned, so the text is rebuilt from
     * the updated order.
     */
    @Override
    protected void bindOrderInfo(View parent) {
        TextView commodityView = parent.findViewById(Res.id("m4399_ope_pay_order_commodity"));
        OrderModel order = getOrder();

        commodityView.setText(order.buildPayItem().displayText());
    }

    protected final void bindInputs(View parent) {
        TextView submit = parent.findViewById(Res.id("m4399_ope_pay_view_confirm_text"));
        submit.setText(Res.string("m4399_ope_pay_confirm"));
        // Disabled until both fields hold text; the watcher below re-evaluates this on every text
        // change.
        submit.setEnabled(false);

        serialInput = parent.findViewById(Res.id("m4399_ope_pay_card_serial"));
        codeInput = parent.findViewById(Res.id("m4399_ope_pay_card_code"));

        final TextView confirmView = submit;
        DefaultTextWatcher watcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit invalidates an earlier confirmation of the warning.
                warningConfirmed = false;

                confirmView.setEnabled(AlText.nonEmpty(serialInput.getText(), codeInput.getText()));
            }
        };
        serialInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);
    }

    @SuppressWarnings("unchecked")
    protected final void bindMoneyGrid(final View parent) {
        final Order origin = getOrder().origin;
        final List<Integer> prices;
        // With excess allowed, every handy amount of the channel at or above the order's money is
        // offered; e.g. money 30 with handy amounts 10, 30, 50, 100 gives 30, 50, 100.
        if (origin.supportExcess()) {
            prices = new ArrayList<>();
            List<Integer> optional = getOrder().getChannel().getHandyMoney();
            for (Integer price : optional) {
                if (price >= origin.money()) {
                    prices.add(price);
                }
            }
        } else {
            // Without excess only the exact order amount can be chosen, giving a one-cell grid.
            prices = new ArrayList<>();
            prices.add(origin.money());
        }

        ExpandedGridView grid = parent.findViewById(Res.id("m4399_ope_pay_card_money_grid"));
        final AlAdapter<Integer> adapterRef = new AlAdapter<Integer>(grid, prices, MoneyItemHolder.class,
                Res.layout("m4399_ope_pay_card_money_item"));
        grid.setAdapter(adapterRef);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                OrderModel orderRef = getOrder();
                Integer price = prices.get(position);
                // Clicking the amount that is already assigned skips the update.
                if (orderRef.getAssign() != price) {
                    // Update the state of checked in ui.
                    adapterRef.setItemChecked(position);
                    // Assign the selected price to the order.
                    orderRef.setAssign(price);
                    // Refresh the order info for the new price.
                    bindOrderInfo(parent);
                }
            }
        });
        // Pre-checks the cell whose amount equals the order's current assign value.
        adapterRef.setDefaultItem(new Prediction<Integer>() {
            @Override
            public boolean test(Integer data) {
                return getOrder().getAssign() == data;
            }
        });
    }

    /**
     * View holder for one amount cell: it binds the container text view, then shows each Integer
     * followed by the unit string from resources, e.g. 50 and then that suffix.
     */
    static class MoneyItemHolder extends AlViewHolder {
        TextView moneyText;

        @Override
        protected void onBindView(View parent) {
            moneyText = parent.findViewById(Res.id("m4399_item_view_container"));
        }

        protected void setMoney(int position, Integer money) {
            String text = money + Res.getString(Res.string("m4399_ope_yuan"));
            moneyText.setText(text);
        }

        @Override
        protected void onBindData(int position, Object data) {
            setMoney(position, (Integer) data);
        }
    }
}
