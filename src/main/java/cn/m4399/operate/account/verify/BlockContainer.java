/*
 * Shows a captcha background image and draws a puzzle piece bitmap over it at a horizontal offset
 * that follows the slider, animating that offset back to zero on reset. Width and height are read
 * from the layout attributes in the constructor, so getW and getH are usable before measuring.
 * setBlocks must run before the first draw because onDraw reads the piece image; drag and
 * animateReset both write the shared offset and redraw.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class BlockContainer extends ImageView {

  private final int width;
  private final int height;
  private final ValueAnimator animator;

  private CaptchaResponse blocks;

  private int offset;
  /**
   * Slider value that counts as zero displacement; smaller values keep the piece at rest.
   */
  private int startOffset;

  public BlockContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BlockContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    animator = ValueAnimator.ofInt();
    int[] xs = new int[] {android.R.attr.layout_width, android.R.attr.layout_height};
    TypedArray typedArray = context.obtainStyledAttributes(attrs, xs);
    width = typedArray.getDimensionPixelSize(0, -1);
    height = typedArray.getDimensionPixelSize(1, -1);
    typedArray.recycle();
    animator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            offset = (int) animation.getAnimatedValue();
            invalidate();
          }
        });
    animator.setDuration(300);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawBitmap(blocks.pieceImage, offset, 0, null);
  }

  @Override
  protected void onDetachedFromWindow() {
    animator.cancel();
    super.onDetachedFromWindow();
  }

  public int getH() {
    return height;
  }

  public int getW() {
    return width;
  }

  public void setBlocks(CaptchaResponse blocks) {
    // The previous captcha's bitmaps are recycled here, so callers must not draw them after
    // replacing.
    if (this.blocks != null) {
      this.blocks.pieceImage.recycle();
      this.blocks.backgroundImage.recycle();
    }
    setImageBitmap(blocks.backgroundImage);
    this.blocks = blocks;
    this.offset = 0;
    invalidate();
  }

  public void drag(int offset) {
    // Clamps to [startOffset, width - width/12] and subtracts startOffset: with width 240 and
    // startOffset 20, input 5 gives 0, 100 gives 80 and 230 gives 200.
    this.offset =
        (offset < startOffset
            ? startOffset
            : offset > (width - width / 12) ? width - width / 12 : offset) - startOffset;
    invalidate();
  }

  public void setStartOffset(int offset) {
    startOffset = offset;
  }

  public int getOffset() {
    return offset;
  }

  public void animateReset(final AnimationEndListener listener) {
    // Listeners are removed before cancel because cancel fires onAnimationEnd, which would
    // otherwise call the previous reset's callback.
    animator.removeAllListeners();
    animator.cancel();
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            if (listener != null) {
              listener.onEnd();
            }
          }
        });
    animator.setIntValues(offset, 0);
    animator.start();
  }

  public interface AnimationEndListener {
    void onEnd();
  }
}
