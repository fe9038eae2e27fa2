/*
 * Runs the slide-to-fit captcha. The layout reports the user's slide or refresh, a CaptchaVerifier
 * does the network work, and the verifier's callbacks drive the layout back. initViews fetches the
 * first captcha, and each slide is checked against the captcha that verifier loaded last. On
 * success the result goes to the caller's listener as OK and the dialog closes; on failure the
 * layout is reset for another try.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A dialog provides a UI to fetch user input position to resolve verification (jigsaw captcha).
 */
class BlockVerifyDialog extends BaseCaptchaDialog implements BlockVerifyLayout.VerifyListener, CaptchaVerifier.CaptchaVerifierListener {

    /**
     * Reused for every fetch, both the first one and each refresh.
     */
    private final String abId;
    private BlockVerifyLayout layout;
    /**
     * Set by a refresh whose request flag is true, so that the next loaded captcha starts the
     * layout's countdown. It is cleared once the countdown has started.
     */
    private boolean retryPending = false;
    private CaptchaVerifier verifier;

    public BlockVerifyDialog(@NonNull Activity activity,
                             String abId, AlListener<RetValue> listener) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("m4399_ope_verify_block_fragment")), listener);
        this.abId = abId;
    }

    @Override
    protected void initViews() {
        super.initViews();

        Dialog dialog = this;
        layout = (BlockVerifyLayout) dialog.findViewById(Res.id("m4399_block_captcha_layout"));
        layout.setListener(this);

        verifier = new CaptchaVerifier(this);

        layout.startRefresh();
        layout.showLoading();
        // The layout and verifier must both exist before this call, since the load callbacks touch
        // both of them.
        verifier.fetchCaptcha(abId);
    }

    @Override
    public void onSlide(int position) {
        layout.startRefresh();
        verifier.verifyPosition(position);
    }

    @Override
    public void onRefresh(boolean request) {
        layout.startRefresh();
        layout.showLoading();
        verifier.fetchCaptcha(abId);
        // Only a refresh with request set to true arms the countdown. A refresh with false just
        // reloads the image.
        if (request) {
            retryPending = true;
        }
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
    public void onVerifyFailed(String errmsg) {
        // A failure whose message equals the network error text is treated as transient: it is
        // shown, the spinner stops and the layout resets with false. Any other message resets the
        // layout with true and shows no toast.
        if (errmsg.equals(Res.getString(Res.string("m4399_ope_verify_network_err_text")))) {
            ActivityExt.toast(errmsg);
            layout.stopRefresh();
            layout.reset(false);
        } else {
            layout.reset(true);
        }
    }

    @Override
    public void onCaptchaLoaded(CaptchaResponse response) {
        layout.stopRefresh();
        layout.setImages(response);
        if (retryPending) {
            retryPending = false;
            layout.startCountdown();
        }
    }

    @Override
    public void onLoadFailed(String errmsg) {
        // A load failure stops both the spinner and the countdown, so the layout is not left
        // waiting for an image that never came.
        layout.stopRefresh();
        layout.stopCountdown();
        ActivityExt.toast(errmsg);
    }

}
