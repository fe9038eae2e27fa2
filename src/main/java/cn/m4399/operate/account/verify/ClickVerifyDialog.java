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
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            layout.showLoading();
            verifier.fetchCaptcha(abId);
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

        layout.startRefresh();
        layout.showLoading();
        verifier.fetchCaptcha(abId);
    }

    @Override
    public void onResult(List<Pair<Integer, Integer>> result) {
        layout.startRefresh();
        verifier.verifyPoints(result);
    }

    @Override
    public void onRefresh(boolean b) {
        layout.startRefresh();
        layout.showLoading();
        verifier.fetchCaptcha(abId);
        retryPending = true;
    }

    @Override
    public void onVerifySuccess(RetValue data) {
        layout.showSuccess();
        layout.stopRefresh();
        ActivityExt.toast(Res.string("m4399_ope_verify_success"));
        super.listener.onFinished(new AlResult<>(AlResult.OK, data));
        dismiss();
    }

    @Override
    public void onVerifyFailed(String msg) {
        if (!TextUtils.isEmpty(msg) &&
                !msg.equals(Res.getString(Res.string("m4399_ope_verify_network_err_text")))) {
            layout.showFailure();
            // Clear old task, and refresh later.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 800);
        } else {
            ActivityExt.toast(msg);
            layout.stopRefresh();
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap bitmap, String captchaId) {
        layout.stopRefresh();
        layout.setCaptcha(bitmap, captchaId);
        if (retryPending) {
            retryPending = false;
            layout.startCountdown();
        }
    }

    @Override
    public void onLoadFailed(String errmsg) {
        layout.stopRefresh();
        layout.stopCountdown();
        ActivityExt.toast(errmsg);
    }

}
