/*
 * Shows a payment status page when the result is not yet a plain success and, for statuses that
 * allow it, asks the server again once the user returns to the page. isContentValid reads the
 * refresh flag from the arguments and builds the status presenter, whose statusCode also serves as
 * the layout; initViews shows it and stamps the entry time. onResume and window focus both call
 * tryEnter, which inquires only when the page has focus, has been shown over 1.5 seconds and the
 * presenter supports inquiry. The inquiry's onComplete swaps in a success page for code 0, or a
 * fresh instance of this fragment otherwise.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActionCallback2;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

public class AbnormalFragment extends OperateFragment implements ActionCallback2 {
    public static final String KEY_NEED_REFRESH = "AbnormalFragment.KEY_NEED_REFRESH";
    /**
     * enterSource records which trigger started an inquiry; STATE_UNSET means none has yet.
     */
    private static final int STATE_UNSET = -1;
    private static final int STATE_FROM_RESUME = 0;
    private static final int STATE_FROM_FOCUS = 1;
    PayStatusPresenter statusChecker;

    private boolean needInquiry;
    private int enterSource = STATE_UNSET;
    private long enterTime = 0;

    /**
     * Traced: with enterTime stamped at 10000 ms, a resume at 11000 ms gives an interval of 1000
     * and does nothing, while a resume at 12000 ms gives 2000 and inquires. A zero enterTime means
     * initViews has not run, so no inquiry starts.
     */
    private void tryEnter(int from) {
        long inbound = System.currentTimeMillis() - enterTime;
        PayDispatch.LOGGER.v("[WECHAT] enterAt, {0}, needInquiry:{1}, interval:{2}",
                enterTime, needInquiry, inbound);
        // Inquire only after the page has been shown for more than 1.5 seconds
        FragmentActivity hostOrNull = this.getActivity();
        if (hostOrNull != null && hostOrNull.hasWindowFocus()
                && enterTime > 0 && inbound > 1500
                && needInquiry && statusChecker instanceof PayStatus.InquiringStatus) {
            // The source is recorded before inquiring; onWindowFocusChanged only tries while it is
            // still unset, so focus cannot start a second inquiry after one has begun.
            enterSource = from;
            ((PayStatus.InquiringStatus) statusChecker).inquire(hostOrNull, this);
        }
    }

    @Override
    protected boolean isContentValid() {
        // A broken dispatch state rejects the content before the arguments are read, so no
        // presenter is created on this path.
        if (PayDispatch.getInstance().isStateBroken()) {
            return false;
        }
        Bundle bundle = this.getArguments();
        if (null != bundle) {
            needInquiry = bundle.getBoolean(KEY_NEED_REFRESH, false);
        } else {
            needInquiry = false;
        }
        // Missing arguments and a missing key both mean no inquiry, and the presenter is chosen
        // from that flag.
        statusChecker = PayStatus.create(needInquiry);
        return super.isContentValid();
    }

    @Override
    public void onComplete() {
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity != null) {
            Fragment nextFragment;
            cn.m4399.operate.PayStatus currentStatus = PayDispatch.getInstance().getRechargeStatus();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // On code 0 needInquiry is cleared, so this instance will not inquire again if it is
            // resumed before the swap completes.
            if (currentStatus.code == 0) {
                needInquiry = false;
                nextFragment = HtmlFragment.Creator().clazz(SuccessFragment.class)
                        .title(Res.string("m4399_ope_pay_status"))
                        .url(PayDispatch.getInstance().getPayConfig().statusUrl)
                        .create();
                transaction.replace(android.R.id.content, nextFragment);
            } else {
                // The replacement has no arguments, so its own isContentValid reads needInquiry as
                // false.
                nextFragment = new AbnormalFragment();
                transaction.replace(android.R.id.content, nextFragment);
            }
            // commitAllowingStateLoss lets the swap go through even when the inquiry finishes
            // after the activity has saved its state.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected int getLayoutRes() {
        // The layout comes from the presenter, so isContentValid must have run before this is
        // called.
        return this.statusChecker.statusCode;
    }

    @Override
    public void onResume() {
        super.onResume();
        PayDispatch.LOGGER.v("[WECHAT] onResume");
        tryEnter(STATE_FROM_RESUME);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            PayDispatch.LOGGER.v("[WECHAT] onWindowFocusChanged");
            if (enterSource == STATE_UNSET) {
                tryEnter(STATE_FROM_FOCUS);
            }
        }
    }

    @Override
    protected void initViews() {
        statusChecker.show((AbsActivity) this.getActivity(), rootView, this);
        // The entry time is stamped only once, so recreating the views does not restart the 1.5
        // second window.
        if (enterTime == 0) {
            enterTime = System.currentTimeMillis();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // An existing root view is handed back instead of inflating again, keeping the shown
        // status when the fragment returns.
        if (null == rootView) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the whole activity and reports the press as consumed.
        finishActivity();
        return true;
    }

    @Override
    public void onActivityFinish() {
        PayDispatch.getInstance().finishRecharge();
    }
}
