/*
 * Shows the pay page of the selected channel and lets the user pay through it. A channel switch
 * selects the channel on the order, rechooses its coupon and rebuilds the model. Confirm clicks
 * are debounced and launch the channel's payment, whose result opens either a success page or an
 * abnormal page. If the fragment is not resumed when the result arrives, the result is held in
 * pendingResult until onResume.
 */
package cn.m4399.operate.recharge.channel;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.CodeSets;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.RetainDialogs;
import cn.m4399.operate.StateListener;
import cn.m4399.operate.recharge.status.AbnormalFragment;
import cn.m4399.operate.recharge.status.SuccessFragment;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.HtmlFragment;

public class ChannelFragment extends AbsPayFragment implements StateListener, ResultCallback4 {
    /**
     * Both are handed to bindPage. userCancelled is set once a coupon result fails, and from then
     * on channel switches keep orderId rather than looking a new one up.
     */
    boolean autoPay, userCancelled;
    /**
     * Written by PaymentCallback while the fragment is not resumed and shown once on the next
     * onResume.
     */
    AlResult<PayStatus> pendingResult;
    /**
     * Holds the coupon id that is written into the order on each channel switch.
     */
    private String orderId;

    @Override
    protected int getLayoutRes() {
        // Reports the broken state and returns layout 0 instead of dereferencing a null model.
        if (channel == null) {
            PayDispatch.getInstance().handleErrorCode(getActivity(),
                    Res.string("m4399_error_broken_state"));
            return 0;
        }

        return channel.getLayoutId();
    }

    @Override
    protected void initViews() {
        AbsActivity activity = (AbsActivity) getActivity();
        channel.getViewInflater().bindPage(activity, rootView,
                autoPay, userCancelled, this, this);
        // Seeded from the order's coupon only once, so a value set by onResult or a channel switch
        // survives the view being rebuilt.
        if (orderId == null) {
            orderId = PayDispatch.getInstance().getRechargeOrder().getCouponId();
        }
        bindViews();

        EventReporter.report(101);
    }

    // Called when another channel is selected.
    @Override
    public void onStateChanged(String channelId, boolean autoPay) {
        OrderModel order = PayDispatch.getInstance().getRechargeOrder();
        order.selectChannel(channelId);

        // Reset valid coupon.
        if (!userCancelled) {
            // Looks up the coupon for the newly selected channel, unless the user cancelled coupon
            // selection earlier.
            orderId = PayDispatch.getInstance().getAvailableChannelId(order.getChannelId());
        }
        // Special channel codes carry no coupon.
        order.setCouponId(CodeSets.isSpecialCode(channelId) ? null : orderId);
        this.autoPay = autoPay;

        // Rebuild the channel model for the selected channel.
        channel = new ChmodFactory().create(this.order.getChannelId(), ChmodFactory.TYPE_CHANNEL);

        // Rebinding installs a fresh click listener, which also resets the debounce timer.
        bindViews();
    }

    /**
     * Ignores a click that comes within 2000 ms of the previous one.
     */
    static class ConfirmClickListener implements View.OnClickListener {
        final ChannelFragment fragment;
        long lastClickTime;

        ConfirmClickListener(ChannelFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            final long timestamp = SystemClock.elapsedRealtime();
            // lastClickTime is updated even for ignored clicks, so steady tapping extends the
            // block. For example, taps at 0, 1500 and 3000 ms launch only at 0, and a tap at 5100
            // ms launches again. Since elapsedRealtime counts from boot, the very first click
            // passes.
            if (timestamp - lastClickTime > 2000) {
                final AbsActivity activity = (AbsActivity) fragment.getActivity();
                // Reads the fragment's channel and order at click time.
                fragment.channel.getConfirmAction().launch(activity, fragment.order,
                        new PaymentCallback(this));

                EventReporter.report(114);
            }
            lastClickTime = timestamp;
        }

        static class PaymentCallback implements AlListener<PayStatus> {
            final ConfirmClickListener confirmListener;

            PaymentCallback(ConfirmClickListener confirmListener) {
                this.confirmListener = confirmListener;
            }

            @Override
            public void onFinished(AlResult<PayStatus> result) {
                PayDispatch.LOGGER.v("*************: {0}, fragment resumed? {1}, " +
                                "isForeground: {2}", result, confirmListener.fragment.isResumed(),
                        App.isForeground());
                // If the fragment is not resumed yet, keep the result and show it in onResume.
                if (confirmListener.fragment.isResumed()) {
                    confirmListener.fragment.showResult(result);
                } else {
                    confirmListener.fragment.pendingResult = result;
                }
            }
        }
    }

    protected void bindViews() {
        // Show the confirm text of the channel.
        setText(Res.id("m4399_ope_pay_view_confirm_text"), channel.getConfirmText());

        // Bind the confirm action.
        setOnClick(Res.id("m4399_ope_pay_view_confirm_text"),
                new ConfirmClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingResult != null) {
            showResult(pendingResult);
            pendingResult = null;
        }
    }

    /**
     * Status code 0 opens the success page loaded from the pay config's statusUrl; any other code,
     * for example 1, opens the abnormal page. A fragment that is no longer attached drops the
     * result.
     */
    private void showResult(AlResult<PayStatus> result) {
        PayStatus status = result.data();

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (status.code == 0) {
            switchFragment(HtmlFragment.Creator()
                    .clazz(SuccessFragment.class)
                    .title(Res.string("m4399_ope_pay_status"))
                    .url(PayDispatch.getInstance().getPayConfig().statusUrl)
                    .create(), false);
        } else {
            // Any other status code is shown as abnormal.
            Bundle args = new Bundle();
            // Refresh the status for legacy channels or a successful result.
            args.putBoolean("AbnormalFragment.KEY_NEED_REFRESH",
                    CodeSets.isLegacyCode(order.getChannelId()) || result.success());

            switchFragment(AbsFragment.create(AbnormalFragment.class, args), false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // A code of -1 means no result has been recorded since RechargeActivity reset the code on
        // creation.
        int code = PayDispatch.getInstance().getRechargeStatus().code;
        // Only the top-level page, before any result, asks for confirmation; it consumes the back
        // press and finishes only if the dialog succeeds. Every other case returns false and
        // leaves back handling to the caller.
        if (fragmentLevel == 0
                && code == -1) {
            new RetainDialogs().showRetainDialog(getActivity(), new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> data) {
                    if (data.success()) {
                        finishActivity();
                    }
                }
            });

            return true;
        }

        return false;
    }

    @Override
    public void onResult(boolean success, String data) {
        // The returned value is stored whether or not the call succeeded; only a failure sets
        // userCancelled.
        this.orderId = data;
        if (!success) {
            userCancelled = true;
        }
    }
}
