/*
 * Passes stored orders to the game's OnDeliveringGoodsListener. start first asks OrderHistory to
 * check the abnormal orders, then offers every row whose status is 0. submit does the same for a
 * single order that has just come back from the pay flow. The running flag links the two: submit
 * does nothing before start or after stop, and a check that finishes after stop is dropped.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;

import cn.m4399.operate.CodeSets;
import cn.m4399.operate.Currency;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.SingleGame;

/**
 * Hands the paid orders of the local order history to the game's deliver-goods listener. An
 * order the game accepts is removed from the history; one it refuses is offered again on the
 * next start.
 */
public class OrderSyncManager {
    private final SingleGame.OnDeliveringGoodsListener listener;
    /**
     * Set by start and cleared by stop; it gates both submit and the result of the asynchronous
     * check.
     */
    private boolean running;

    public OrderSyncManager(SingleGame.OnDeliveringGoodsListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the server about the orders still processing, then delivers every paid order.
     */
    public void start() {
        // Set before the null check, so submit is already allowed once start has been called, even
        // when there is no history.
        running = true;
        final OrderHistory history = PayDispatch.getInstance().getOrderHistory();
        if (history == null) {
            return;
        }
        history.checkAbnormalOrders(new OrderHistory.Callback() {
            @Override
            public void onResult(int abnormalCount) {
                // If stop was called while the check was running, the result is ignored and
                // nothing is delivered.
                if (!running) {
                    return;
                }
                for (OrderDbModel model : history.getUnfinishedOrders()) {
                    // Only rows with status 0 are offered; rows in any other status stay in the
                    // history untouched.
                    if (model.status == 0) {
                        deliver(history, model, true);
                    }
                }
            }
        });
    }

    public void stop() {
        running = false;
    }

    /**
     * Delivers an order just paid in the pay flow; one still processing is checked with the
     * server first.
     */
    public void submit(OrderModel order) {
        final OrderHistory history = PayDispatch.getInstance().getOrderHistory();
        if (!running || history == null) {
            return;
        }
        // Status 0: the rows are looked up by mark, and only the row with the same payId and
        // status 0 is delivered, without a notification. Any other status starts the full check
        // again through start.
        if (order.getStatus() == 0) {
            for (OrderDbModel model : history.findByMark(order.origin.mark())) {
                if (TextUtils.equals(model.payId, order.getPayId()) && model.status == 0) {
                    deliver(history, model, false);
                }
            }
        } else {
            start();
        }
    }

    /**
     * The row is removed only when the listener returns true, so a refused order is offered again
     * by a later start. Only deliveries from start show the delivery notification.
     */
    private void deliver(OrderHistory history, OrderDbModel model, boolean notify) {
        PayDispatch.LOGGER.v("Deliver order: {0}", model);
        OrderFinished order = new DeliveredOrder(model, PayDispatch.getInstance().getPayConfig().currency);
        if (listener.onDelivering(order)) {
            history.removeOrder(model.payId);
            if (notify) {
                OrderNotifier.notifyDelivery(model);
            }
        }
    }

    /**
     * Copies the stored row into the OrderFinished the game receives; the currency comes from the
     * pay config at delivery time, because it is not stored with the row.
     */
    private static class DeliveredOrder extends OrderFinished {
        DeliveredOrder(OrderDbModel model, Currency currency) {
            super(model.money, model.mark);
            commodityName = model.commodity;
            passthroughData = model.passThrough;
            excessEnabled = model.supportExcess;
            userIdValue = model.userId;
            userNameValue = model.userName;
            serverIdValue = model.serverId;
            // Card channels are the special channel codes.
            cardFlag = CodeSets.isSpecialCode(model.channelId);
            payableAmount = model.payable;
            payIdValue = model.payId;
            couponNameValue = model.couponName;
            couponAmountValue = model.couponAmount;
            cyNameValue = currency.currencyName;
            cyRateValue = currency.currencyRate;
        }
    }
}
