/*
 * Hosts a tap-on-text captcha: a loading placeholder, an image view that collects tap points, a
 * tip bar that shows the prompt or the result, and a refresh control with a countdown. showLoading
 * hides the image and clears the tip; setCaptcha scales and rounds the bitmap to the view height,
 * shows it with the prompt and resets the view. Points submitted by ClickVerifyView pass unchanged
 * to ClickResultListener.onResult, and showSuccess and showFailure restyle the tip bar. The
 * countdown swaps the refresh control for a three-second timer text until it ends or is stopped.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.List;

/**
 * 文字点击验证码
 */
public class ClickVerifyLayout extends RelativeLayout
        implements View.OnClickListener, ClickVerifyView.SubmitListener {

    private static final String EMPTY_TEXT = "";
    private final View loadingView;
    private final ClickVerifyView captchaView;
    private final TextView tipBar;
    private final LoadingView refreshView;
    private final TextView countdownText;
    private final CountDownTimer countdownTimer =
            new CountDownTimer(3000, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String second = String.valueOf(millisUntilFinished / 1000);
                    countdownText.setText(second);
                }

                @Override
                public void onFinish() {
                    countdownText.setVisibility(View.GONE);
                    refreshView.setVisibility(View.VISIBLE);
                }
            };
    private ClickResultListener listener;

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root =
                LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_verify_click_layout"), this);
        loadingView = root.findViewById(Res.id("m4399_click_captcha_loading_view"));
        // The refresh control uses the id that onClick compares against.
        refreshView = root.findViewById(Res.id("m4399_seek_captcha_refresh_progress"));
        captchaView = root.findViewById(Res.id("m4399_click_captcha_view"));
        countdownText = root.findViewById(Res.id("m4399_seek_captcha_refresh_countdown"));
        tipBar = root.findViewById(Res.id("m4399_click_captcha_bar"));
        // Tap points from captchaView arrive in onSubmit.
        captchaView.setListener(this);
        refreshView.setOnClickListener(this);

        TipsLoader.fetchTips(
                "sdk_captcha_captcha",
                new AlListener<String>() {
                    @Override
                    public void onFinished(AlResult<String> result) {
                        ((TextView) root.findViewById(Res.id("m4399_seek_captcha_title")))
                                .setText(result.data());
                    }
                });

        // Starts in the loading state until setCaptcha provides an image.
        showLoading();
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        captchaView.setVisibility(INVISIBLE);
        // Clearing the text and restoring the gray background removes any earlier success or
        // failure styling.
        tipBar.setText(EMPTY_TEXT);
        tipBar.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_gray"));
    }

    public void setCaptcha(Bitmap bitmap, String tip) {
        loadingView.setVisibility(View.INVISIBLE);
        captchaView.setVisibility(VISIBLE);
        tipBar.setText(tip);
        // The text color is set again because showSuccess and showFailure turn it white.
        tipBar.setTextColor(getResources().getColor(Res.color("m4399_ope_color_a3000000")));
        tipBar.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_gray"));
        // Scaled to captchaView's current height, so the result depends on the view already having
        // been laid out.
        bitmap = BitmapUtils.scaleToHeight(bitmap, captchaView.getHeight());
        bitmap = BitmapUtils.roundCorners(bitmap, DensityUtils.dpToPx(5));
        captchaView.setImageBitmap(bitmap);
        captchaView.reset();
    }

    public void showFailure() {
        tipBar.setText(Res.string("m4399_ope_verify_failed"));
        tipBar.setTextColor(Color.WHITE);
        tipBar.setBackgroundResource(Res.drawable("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Res.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                // This is the only place that calls onRefresh, always with true.
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSubmit(List<Pair<Integer, Integer>> offset) {
        // Points pass on unchanged; with no listener they are dropped.
        if (listener != null) {
            listener.onResult(offset);
        }
    }

    public void setListener(ClickResultListener listener) {
        this.listener = listener;
    }

    public void startLoading() {
        refreshView.startLoading();
    }

    public void stopLoading() {
        refreshView.stopLoading();
    }

    public void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
        // countdownTimer shows the whole seconds left and brings the refresh control back in
        // onFinish after three seconds.
        countdownTimer.start();
    }

    public void stopCountdown() {
        // Cancelling skips onFinish, so visibility is restored here directly.
        countdownTimer.cancel();
        countdownText.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
    }

    /**
     * Success and failure differ only in text and background; both use white text.
     */
    public void showSuccess() {
        tipBar.setText(Res.string("m4399_ope_verify_success_text"));
        tipBar.setTextColor(Color.WHITE);
        tipBar.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_green"));
    }

    public interface ClickResultListener {
        /**
         * 重新验证的刷新回调
         */
        void onRefresh(boolean localCountdown);

        void onResult(List<Pair<Integer, Integer>> offset);
    }
}
