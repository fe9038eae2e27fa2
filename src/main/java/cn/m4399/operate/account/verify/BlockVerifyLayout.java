/*
 * Joins a BlockContainer and a BlockSeekBar into a slide-to-fit captcha and relays user actions to
 * a VerifyListener. Slider progress goes to the container as the piece's drag value, and on
 * release the container's offset is rescaled and reported through onSlide. The caller drives the
 * cycle: showLoading parks and locks the slider, setImages installs a new puzzle and unlocks it,
 * and reset returns slider and piece and then asks for a refresh.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public class BlockVerifyLayout extends RelativeLayout
    implements View.OnClickListener, BlockSeekBar.SeekListener {

  /**
   * Resting slider value, a twelfth of the container width minus 19dp; at width 240 and density 1
   * it is 20 - 19 = 1.
   */
  private final int targetOffset;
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
  private final BlockSeekBar seekBar;
  private final BlockContainer container;
  private final View loadingView;
  private final LoadingView refreshView;
  private final TextView countdownText;

  private VerifyListener listener;

  public BlockVerifyLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    View root =
            LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_verify_block_layout"), this);

    seekBar = root.findViewById(Res.id("m4399_seek_captcha_bar"));
    container = root.findViewById(Res.id("m4399_seek_captcha_view"));
    loadingView = root.findViewById(Res.id("m4399_seek_captcha_loading_view"));
    refreshView = root.findViewById(Res.id("m4399_seek_captcha_refresh_progress"));
    countdownText = root.findViewById(Res.id("m4399_seek_captcha_refresh_countdown"));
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

    // Values below this twelfth of the width leave the piece at rest in BlockContainer.drag.
    int offset = container.getW() / 12;
    container.setStartOffset(offset);
    targetOffset = offset - DensityUtils.dpToPx(19);

    // setMax runs before setProgress so the first progress is converted with the right scale and
    // becomes the seek bar's minX.
    seekBar.setMax(container.getW() - offset);
    seekBar.setProgress(targetOffset);
    seekBar.setListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == Res.id("m4399_seek_captcha_refresh_progress")) {
      if (listener != null) {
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
  public void onProgress(int progress) {
    container.drag(progress);
  }

  @Override
  public void onDragStart() {
  }

  @Override
  public void onDragEnd() {
    // Multiplies before dividing to keep integer precision, so offset 110 on width 220 gives 272.
    int offset = 544 * container.getOffset() / container.getW();
    if (listener != null) {
      listener.onSlide(offset);
    }
  }

  public void showLoading() {
    loadingView.setVisibility(View.VISIBLE);
    container.setVisibility(INVISIBLE);
    // The slider stays at 0 and untouchable until setImages brings new images.
    seekBar.jumpTo(0);
    seekBar.setTouchable(false);
  }

  public void showSuccess() {
    seekBar.showSuccess();
  }

  public void reset(boolean hasAnimation) {
    // Without animation only the slider jumps; the piece still animates back, and onRefresh(false)
    // waits for that animation to end.
    if (!hasAnimation) {
      seekBar.jumpTo(targetOffset);
    } else {
      seekBar.animateTo(targetOffset);
    }
    container.animateReset(
        new BlockContainer.AnimationEndListener() {
          @Override
          public void onEnd() {
            if (listener != null) {
              listener.onRefresh(false);
            }
          }
        });
  }

  public void startRefresh() {
    refreshView.startLoading();
  }

  public void stopRefresh() {
    refreshView.stopLoading();
  }

  public void setImages(CaptchaResponse captcha) {
    loadingView.setVisibility(INVISIBLE);
    container.setVisibility(VISIBLE);
    // Both images are scaled to the container height so the piece is drawn at the same vertical
    // size as the background; only the background gets rounded corners.
    captcha.backgroundImage = BitmapUtils.scaleToHeight(captcha.backgroundImage, container.getH());
    captcha.backgroundImage = BitmapUtils.roundCorners(captcha.backgroundImage, DensityUtils.dpToPx(6));
    captcha.pieceImage = BitmapUtils.scaleToHeight(captcha.pieceImage, container.getH());
    container.setBlocks(captcha);
    seekBar.setProgress(targetOffset);
    seekBar.setTouchable(true);
  }

  public void startCountdown() {
    countdownText.setVisibility(View.VISIBLE);
    refreshView.setVisibility(View.GONE);
    countdownTimer.start();
  }

  public void stopCountdown() {
    // cancel stops onFinish from running, so the views are switched back here.
    countdownTimer.cancel();
    countdownText.setVisibility(View.GONE);
    refreshView.setVisibility(View.VISIBLE);
  }

  public void setListener(VerifyListener listener) {
    this.listener = listener;
  }

  public interface VerifyListener {
    /**
     * 重新验证的刷新回调
     */
    void onRefresh(boolean localCountdown);

    /**
     * 滑动结果监听
     *
     * @param xLength 距离左边的x轴位置
     */
    void onSlide(int xLength);
  }
}
