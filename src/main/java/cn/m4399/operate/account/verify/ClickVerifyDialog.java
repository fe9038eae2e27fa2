/*
 * Runs the click-points captcha. The layout collects the user's taps, a ClickCaptchaPresenter
 * loads images and submits clicks, and its callbacks update the layout. When an answer is
 * rejected, a new captcha is reloaded automatically after a short pause through a Handler. On
 * success the result goes to the caller's listener as OK and the dialog closes.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickVerifyDialog extends BaseCaptchaDialog implements ClickVerifyLayout.ClickResultListener, ClickCaptchaPresenter.ClickCaptchaCallback {

    private boolean retryPending = false;
    private ClickVerifyLayout layout;
    private ClickCaptchaPresenter verifier;

    private final String abId;
    /**
     * Tied to the thread that builds the dialog. It is used to delay the reload after a wrong
     * answer.
     */
    private final Handler handler = new Handler();
    /**
     * Reads layout and verifier, so it can only run after initViews has set them.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            layout.showLoading();
            verifier.loadCaptcha(abId);
        }
    };

    public ClickVerifyDialog(@NonNull Activity activity,
                             String abId, AlListener<RetValue> listener) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_verify_click_fragment")), listener);
        this.abId = abId;
    }

    @Override
    protected void initViews() {
        super.initViews();

        Dialog dialog = this;
        layout = (ClickVerifyLayout) dialog.findViewById(Res.id("m4399_click_captcha_layout"));
        layout.setListener(this);

        verifier = new ClickCaptchaPresenter(this);

        layout.startLoading();
        layout.showLoading();
        verifier.loadCaptcha(abId);
    }

    @Override
    public void onResult(List<Pair<Integer, Integer>> result) {
        layout.startLoading();
        verifier.submitClicks(result);
    }

    @Override
    public void onRefresh(boolean b) {
        layout.startLoading();
        layout.showLoading();
        verifier.loadCaptcha(abId);
        // Every refresh arms the countdown, whatever the value of b.
        retryPending = true;
    }

    @Override
    public void onVerified(RetValue data) {
        layout.showSuccess();
        layout.stopLoading();
        ActivityExt.toast(Res.string("m4399_ope_verify_success"));
        super.listener.onFinished(new AlResult<>(AlResult.OK, data));
        dismiss();
    }

    @Override
    public void onError(String msg) {
        // A non-empty message other than the network text means the answer was rejected: the
        // failure state is shown and a reload follows after 800 ms. An empty message or the
        // network text only shows a toast and stops the spinner, and the current image stays.
        if (!TextUtils.isEmpty(msg) &&
                !msg.equals(Res.getString(Res.string("m4399_ope_verify_network_err_text")))) {
            layout.showFailure();
            // Clear old task, and refresh later.
            handler.removeCallbacks(refreshTask);
            // Removing the task before posting it keeps at most one reload pending when errors
            // arrive quickly.
            handler.postDelayed(refreshTask, 800);
        } else {
            ActivityExt.toast(msg);
            layout.stopLoading();
        }
    }

    @Override
    public void showCaptcha(Bitmap bitmap, String captchaId) {
        layout.stopLoading();
        layout.setCaptcha(bitmap, captchaId);
        if (retryPending) {
            retryPending = false;
            layout.startCountdown();
        }
    }

    @Override
    public void showCaptchaError(String errmsg) {
        layout.stopLoading();
        layout.stopCountdown();
        ActivityExt.toast(errmsg);
    }

}
