/*
 * Base for payment channels: a subclass chosen by channel code runs one pay attempt as a chain of
 * asynchronous steps. pay validates the order, shows a loading dialog and commits the coupon.
 * requestOrderNum then obtains the order mark, OrderStepCallback calls requestPay to create the
 * server order, OrderResultCallback hands the reply to the subclass's submit, and DeliveryCallback
 * finishes and records the order. Each failing step in that chain calls finish, which updates the
 * shared status, notifies the listener and hides the dialog. Status, current order and history all
 * come from the PayDispatch singleton, so every flow reads and writes the same state.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class OrderFlow {
    protected static final String ORDER_NUM_KEY = "ordernum";
    /**
     * Maps channel ids to executor classes; several ids share one class, e.g. both 126 and 136
     * create PayWebPage, and both 222 and 160 create CardPayPlugin.
     */
    private static final ChainedMap<String, Class<? extends OrderFlow>> handlersByCode =
            new ChainedMap<String, Class<? extends OrderFlow>>()
                    .chain("0", YoubiExchangePay.class)
                    .chain("39", QqPayment.class)
                    .chain("54", WechatH5Payment.class)
                    .chain("55", MiniProgramRecharge.class)
                    .chain("77", AliPayChannel.class)
                    .chain("126", PayWebPage.class)
                    .chain("136", PayWebPage.class)
                    .chain("222", CardPayPlugin.class)
                    .chain("160", CardPayPlugin.class);
    private ProgressDialog progressDialog;

    /**
     * Create the corresponding recharge executor according to the recharge type.
     * When the current order can apply its coupon, a coupon executor is created instead.
     *
     * @param type The recharge type, on which this method will create new corresponding instance
     *         of {@linkplain OrderFlow}.
     * @return Corresponding the {@linkplain OrderFlow} instance.
     */
    public static OrderFlow create(String type) {
        // A coupon that the current order can apply takes priority over the channel mapping, and
        // the requested type is stored on the coupon executor.
        if (PayDispatch.getInstance().getRechargeOrder().canApplyCurrentCoupon()) {
            final CouponPayMethod method = new CouponPayMethod();
            method.setPayType(type);
            return method;
        } else {
            // Otherwise a fresh executor is built reflectively from the class registered for this
            // channel id.
            return Reflect.newInstance(handlersByCode.get(type));
        }
    }

    /**
     * Checks run in order and stop at the first failure: network (code 184), then the subclass's
     * checkOrder, then checkCode on the order's channel id.
     */
    private AlResult<Void> validate(OrderModel params) {
        if (!AlChecker.isNetworkValid()) {
            return new AlResult<>(184, false,
                    Res.string("m4399_network_error_no_connection"));
        }

        final AlResult<Void> r1 = checkOrder(params);
        if (!r1.success()) {
            return r1;
        }
        final AlResult<Void> r2 = checkCode(params.getChannelId());
        if (!r2.success()) {
            return r2;
        }
        return AlResult.OK;
    }

    /**
     * Check order validity.
     *
     * @param order The {@linkplain OrderModel}
     * @return Check result.
     */
    protected AlResult<Void> checkOrder(OrderModel order) {
        // The default accepts every order; subclasses override this to reject one.
        return AlResult.OK;
    }

    /**
     * Check the channel id of the order.
     *
     * @param code The channel id of the order.
     * @return Check result.
     */
    protected AlResult<Void> checkCode(String code) {
        return AlResult.OK;
    }

    /**
     * These are passed to PayOrderManager.createOrder in requestPay; the default is a new empty
     * map on each call.
     */
    protected Map<String, String> extraParams() {
        return new HashMap<>();
    }

    /**
     * The actual payment method, which will be implemented by the different recharge
     * channel.
     *
     * @param context Current activity, which starts the payment.
     * @param params The parameters of the created order.
     * @param listener Action callback.
     */
    protected abstract void submit(FragmentActivity context, JSONObject params,
            AlListener<PayStatus> listener);

    public final void pay(FragmentActivity context, OrderModel order,
            AlListener<PayStatus> listener) {
        // A validation failure only shows a toast: the listener is not called and no dialog is
        // shown.
        final AlResult<Void> vr = validate(order);
        if (!vr.success()) {
            ActivityExt.toast(vr.message());
            return;
        }

        // An order that is not payable reports code 5 straight to the listener, before any loading
        // dialog or network request.
        if (!order.isPayable()) {
            final int details = Res.string("m4399_ope_pay_status_failed_mark_abnormal_details");
            final PayStatus status = orderStatus()
                    .setCode(5)
                    .setDetailsRes(details)
                    .setTipWithCode(Res.string("m4399_ope_pay_status_failed_mark_abnormal_tips"), 11);
            listener.onFinished(new AlResult<>(5, false, details, status));
            return;
        }

        // The dialog shown here is hidden by finish, which the chain's callbacks call on any
        // failure and after delivery.
        showLoading(context);

        // Commit coupon for coupon recharge.
        order.commitCoupon();

        // 1. Get order num with parameters.
        requestOrderNum(new OrderStepCallback(this, order, context, listener));
    }

    /**
     * The result's code and message are copied into the shared status before the listener runs, so
     * a listener that reads the session sees the final state; the dialog is hidden last.
     */
    final void finish(AlResult<?> result, AlListener<PayStatus> listener) {
        orderStatus()
                .setCode(result.code())
                .setDetails(result.message());
        listener.onFinished(toResult(result));
        hideLoading();
    }

    /**
     * With a coupon, the coupon supplies the mark asynchronously; without one, the callback runs
     * at once, on the calling thread, with the origin mark.
     */
    private void requestOrderNum(final AlListener<String> callback) {
        final OrderModel order = currentOrder();
        if (order.hasCoupon()) {
            order.getCoupon().requestMark(order.origin.mark(), order.getAssign(), callback);
        } else {
            callback.onFinished(new AlResult<>(AlResult.OK, order.origin.mark()));
        }
    }

    /**
     * The order is recorded first, then submitted to the session's history records only for status
     * 0 or 2, and only when those records exist.
     */
    final void deliverOrder(OrderModel order) {
        if (order == null) {
            return;
        }

        recordOrder(order);

        PayDispatch.LOGGER.v("OrderDelivery: {0}",
                session().getOrderHistoryRecords());
        if ((order.getStatus() == 2 || order.getStatus() == 0)
                && session().getOrderHistoryRecords() != null) {
            session().getOrderHistoryRecords().submit(order);
        }
    }

    private void recordOrder(OrderModel order) {
        if (order == null) {
            return;
        }

        final OrderHistory history = orderHistory();

        // Statuses 0, 2, 3 and 5 mark the order as delivered, 1 removes it from history by pay id,
        // and any other status leaves history untouched.
        switch (order.getStatus()) {
            case 0:
            case 2:
            case 3:
            case 5:
                history.markDelivered(order);
                break;
            case 1:
                history.removeOrder(order.getPayId());
                break;
            default:
                break;
        }
    }

    protected final void setStatus(int status) {
        // The shared status code is updated first, then the current order is recorded by the
        // order's own status.
        orderStatus().setCode(status);
        recordOrder(currentOrder());
    }

    protected void requestPay(final FragmentActivity context, final OrderModel order,
            final AlListener<JSONModel> listener) {
        final PayOrderManager manager = new PayOrderManager();
        manager.createOrder(context, order, extraParams(), new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> aResult) {
                // Failures collapse to code 3 except 41, which passes through; e.g. a failure
                // coded 41 stays 41 and one coded 500 becomes 3.
                if (!aResult.success()) {
                    int code = 3;
                    if (aResult.code() == 41) {
                        code = 41;
                    }
                    listener.onFinished(new AlResult<JSONModel>(code, false, aResult.message()));
                    return;
                }

                // Even a successful creation fails with code 3 when checkPayment is false or the
                // returned JSON lacks the required fields.
                if (order.checkPayment()) {
                    // Create order successfully.
                    final JSONObject orderJson = aResult.data().json();
                    if (isValidOrder(orderJson)) {
                        listener.onFinished(aResult);
                    } else {
                        listener.onFinished(new AlResult<JSONModel>(3, false,
                                Res.string("m4399_ope_pay_status_failed_details_e_data")));
                    }
                } else {
                    // Failed, because the coupon money weren't matched.
                    listener.onFinished(new AlResult<JSONModel>(3, false,
                            Res.string("m4399_ope_pay_status_failed_coupon_money_abnormal")));
                }
            }
        });
    }

    /**
     * Check the validity of the created order.
     *
     * @param orderJson The order
     * @return Check the result.
     */
    protected boolean isValidOrder(JSONObject orderJson) {
        // Requires non-empty "order" and "url" fields; a subclass whose reply differs overrides
        // this.
        return new JSONLint().notEmpty("order").notEmpty("url").on(orderJson);
    }

    protected final void queryStatus(final AlListener<Void> listener) {
        // The inquiry URL is taken from the shared status and requested with a GET.
        final Request request = Request.get().api(orderStatus().getInquiryUrl());
        final AlListener<JSONModel> jsonListener = new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> aResult) {
                if (aResult.success()) {
                    final JSONObject orderJson = aResult.data().json();

                    // The parser is picked by the current order's channel id, so each channel can
                    // read the same reply differently.
                    final AlResult<Void> status = PayStatusParsers
                            .parserFor(currentOrder().getChannelId()).parseStatus(orderJson);

                    // The listener is told first, so setStatus updates the status and history only
                    // after the caller has seen the result.
                    listener.onFinished(status);
                    setStatus(status.code());
                } else {
                    // A failed request is passed on as a Void result built from the original
                    // outcome.
                    listener.onFinished(new AlResult<Void>(aResult));
                }
            }
        };
        request.execute(JSONModel.class, jsonListener);
    }

    protected final void showLoading(Activity context) {
        // The dialog is created once and reused; a hidden one is shown again rather than rebuilt.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, Res.string("m4399_ope_loading"));
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public final void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // The field is cleared after a dismiss, so the next showLoading builds a new
                // dialog for its activity; a dismiss that throws is ignored and leaves the field
                // set.
                progressDialog = null;
            } catch (Exception ignore) {
            }
        }
    }

    protected final void logError(Exception e, Intent data, String name) {
        // data must not be null; its extras are reported as a string together with the exception
        // text.
        final Bundle extras = data.getExtras();
        new ErrorReporter()
                .setAction(name)
                .setParams(String.valueOf(extras))
                .setErrorResponse(e.toString())
                .report();
        e.printStackTrace();
    }

    protected final AlResult<PayStatus> toResult(AlResult<?> from) {
        // The source result's outcome is kept, and its code and message are wrapped in a new
        // PayStatus.
        return new AlResult<>(from, new PayStatus(from.code())
                .setDetails(from.message()));
    }

    protected final PayDispatch session() {
        // The accessors below all read the PayDispatch singleton, so this state is shared across
        // flows rather than owned by this instance.
        return PayDispatch.getInstance();
    }

    protected final PayStatus orderStatus() {
        return session().getRechargeStatus();
    }

    protected final OrderModel currentOrder() {
        return session().getRechargeOrder();
    }

    protected final OrderHistory orderHistory() {
        return session().getOrderHistory();
    }
}
