/*
 * Draws a slider track with a thumb bitmap and turns touch drags into progress values reported
 * through SeekListener. progress holds the thumb's left x in view pixels; setMax sets scale so
 * that progress times scale gives the caller's units, while setProgress divides by scale to go
 * back to pixels. The state field picks the fill, border and thumb: a touch on the thumb sets
 * drag, showSuccess sets success, and animateTo shows fail while it runs and normal when it ends.
 * Width and height come from the layout attributes, and the thumb bitmaps are squares whose side
 * is the view height.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.support.Res;

public class BlockSeekBar extends View {

  private static final int STATE_NORMAL = 0;
  private static final int STATE_DRAG = 1;
  private static final int STATE_FAIL = 2;
  private static final int STATE_SUCCESS = 3;

  private final Bitmap startBitmap;
  private final Bitmap successBitmap;
  private final Bitmap failBitmap;

  private final Paint paint;
  private final String tipText;
  private final int cornerRadius;
  private final int strokeWidth;
  private final int colorFill;
  private final int colorFillFail;
  private final int colorTrack;
  private final int colorTip;
  private final int colorStroke;
  private final int colorStrokeFail;
  /**
   * 3dp shift applied both to drawing and to the touch hit-tests, which keeps the two aligned.
   */
  private final int edgeInset;
  private final int thumbWidth;
  private final int thumbRadius;
  private final int viewHeight;
  private final ValueAnimator animator;

  /**
   * Thumb's left x in pixels, before the edgeInset shift.
   */
  private int progress = 0;
  /**
   * First nonzero pixel value set through setProgress; it marks the fill's left edge and the
   * resting spot where the tip text shows.
   */
  private int minX;
  private int viewWidth;
  private float scale;
  private boolean dragging;
  /**
   * When false, every touch event is rejected, so no drag can start.
   */
  private boolean touchable = true;
  private int state = STATE_NORMAL;
  private SeekListener listener;

  public BlockSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    animator = ValueAnimator.ofInt();
    scale = 1;
    dragging = false;
    float px =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    edgeInset = (int) (3 * px);

    int[] widthAttrs = {android.R.attr.layout_width, android.R.attr.layout_height};
    TypedArray typedArray = context.obtainStyledAttributes(attrs, widthAttrs);
    viewWidth = typedArray.getDimensionPixelSize(0, -1);
    viewHeight = typedArray.getDimensionPixelSize(1, -1);
    typedArray.recycle();

    colorFill = Color.parseColor("#DFF6ED");
    colorFillFail = Color.parseColor("#FFDEDA");
    colorTrack = Color.parseColor("#F5F5F5");
    colorTip = Color.parseColor("#42000000");
    colorStroke = Color.parseColor("#27c089");
    colorStrokeFail = Color.parseColor("#FF5B45");
    thumbWidth = (int) (9 * px);
    tipText = context.getString(Res.string("m4399_ope_verify_seek_tip"));
    strokeWidth = DensityUtils.dpToPx(1);
    cornerRadius = DensityUtils.dpToPx(4);

    // Thumb resource.
    Drawable drawable1 =
        ContextCompat.getDrawable(context, Res.drawable("m4399_ope_block_captcha_bar_start"));
    Drawable drawable2 =
        ContextCompat.getDrawable(context, Res.drawable("m4399_ope_block_captcha_bar_success"));
    Drawable drawable3 =
        ContextCompat.getDrawable(context, Res.drawable("m4399_ope_block_captcha_bar_fail"));

    thumbRadius = viewHeight / 2;
    startBitmap = drawableToBitmap(drawable1, thumbRadius * 2, thumbRadius * 2);
    // Missing success or fail drawables fall back to the start bitmap, so onDraw still has a thumb
    // to draw.
    if (drawable2 == null) {
      successBitmap = startBitmap;
    } else {
      successBitmap = drawableToBitmap(drawable2, thumbRadius * 2, thumbRadius * 2);
    }
    if (drawable3 == null) {
      failBitmap = startBitmap;
    } else {
      failBitmap = drawableToBitmap(drawable3, thumbRadius * 2, thumbRadius * 2);
    }

    // px is reused as one sp, so the tip text size follows the user's font scale.
    px =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    paint.setStrokeWidth(thumbWidth * 4);
    paint.setTextSize(12 * px);
    paint.setTextAlign(Paint.Align.CENTER);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    animator.addUpdateListener(
        new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            // Each frame forces the fail state, so the track keeps its fail colors while it slides
            // back.
            state = STATE_FAIL;
            progress = (int) animation.getAnimatedValue();
            invalidate();
          }
        });
    animator.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            state = STATE_FAIL;
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            state = STATE_NORMAL;
          }
        });
    animator.setDuration(300);
  }

  private static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    drawable.setBounds(0, 0, w, h);
    drawable.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int centerY = getHeight() / 2;
    canvas.save();
    // Everything is shifted right by edgeInset, matching the offsets added in onTouchEvent.
    canvas.translate(edgeInset, 0);

    if (state == STATE_FAIL) {
      paint.setColor(colorFillFail);
    } else {
      paint.setColor(colorFill);
    }

    paint.setStyle(Paint.Style.FILL);
    // The float drawRoundRect overload needs Lollipop; older versions get a plain rectangle.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The fill runs from minX to progress plus twice minX: with minX 10 and progress 50 it
      // covers x 10 to 70.
      canvas.drawRoundRect(minX, 0, minX + progress + minX, getHeight(), cornerRadius, cornerRadius, paint);
    } else {
      canvas.drawRect(minX, 0, minX + progress + minX, getHeight(), paint);
    }

    // border
    paint.setStyle(Paint.Style.STROKE);
    if (state == STATE_FAIL) {
      paint.setColor(colorStrokeFail);
    } else {
      paint.setColor(colorStroke);
    }
    paint.setStrokeWidth(strokeWidth);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The border is inset vertically by strokeWidth so the stroke stays within the view height.
      canvas.drawRoundRect(minX, strokeWidth, minX + progress + minX, getHeight() - strokeWidth, cornerRadius, cornerRadius,
              paint);
    } else {
      canvas.drawRect(minX, 0, minX + progress + minX, getHeight(), paint);
    }

    // Draw track.
    paint.setStyle(Paint.Style.FILL); // 填充
    paint.setColor(colorTrack);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The grey track starts at the thumb and is drawn after the fill, covering whatever part of
      // the fill lies to its right.
      canvas.drawRoundRect(
              minX + progress, 0, viewWidth - thumbWidth, getHeight(), cornerRadius, cornerRadius, paint);
    } else {
      canvas.drawRect(minX + progress, 0, viewWidth - thumbWidth, getHeight(), paint);
    }

    // Draw tip until dragged.
    if (progress == minX) {
      paint.setColor(colorTip);
      Paint.FontMetrics fontMetrics = paint.getFontMetrics();
      // Centers the text vertically as half the height minus half of top and half of bottom:
      // height 40, top -12 and bottom 3 give 20 + 6 - 1.5, stored as 24.
      int baseline = (int) ((getHeight() >> 1) - fontMetrics.top / 2 - fontMetrics.bottom / 2);
      canvas.drawText(tipText, viewWidth >> 1, baseline, paint);
    }

    // Draw thumb.
    Bitmap thumb = startBitmap;
    if (state == STATE_FAIL) {
      thumb = failBitmap;
    } else if (state == STATE_SUCCESS) {
      thumb = successBitmap;
    }

    canvas.drawBitmap(thumb, progress, centerY - thumbRadius, null);
    canvas.restore();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!touchable) {
      return false;
    }

    int x = (int) event.getX();
    int y = (int) event.getY();
    int w = getWidth();
    int centerY = getHeight() / 2;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // A drag starts only when the press lands inside the thumb's square, with both tests
        // shifted by edgeInset.
        if (x > progress + edgeInset
            && x < progress + thumbRadius * 2 + edgeInset
            && y > centerY - thumbRadius
            && y < centerY + thumbRadius) {
          dragging = true;
          this.state = STATE_DRAG;
          if (listener != null) {
            listener.onDragStart();
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Moves that would push the thumb's center past either edge are ignored rather than
        // clamped; otherwise the thumb's center follows the finger, so radius 20, inset 6 and x
        // 100 give progress 74.
        if (dragging && x >= thumbRadius + edgeInset && x <= w - thumbRadius - edgeInset) {
          progress = x - thumbRadius - edgeInset;
          if (listener != null) {
            listener.onProgress((int) (progress * scale));
          }
          invalidate();
        }
        break;
      case MotionEvent.ACTION_UP:
        // onDragEnd is reported only for gestures that started on the thumb.
        if (dragging && listener != null) {
          listener.onDragEnd();
        }
        dragging = false;
        performClick();
        break;
      default:
        break;
    }
    // Returning true keeps the gesture's later events coming even when the press missed the thumb.
    return true;
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  @Override
  protected void onDetachedFromWindow() {
    animator.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * 设置滑动时的值结果监听
   *
   * @param listener SeekListener
   */
  public void setListener(SeekListener listener) {
    this.listener = listener;
  }

  /**
   * start is used directly as a pixel value, unlike setProgress, which divides by scale.
   */
  public void animateTo(int start) {
    animator.cancel();
    animator.setIntValues(progress, start);
    animator.start();
  }

  public void jumpTo(int progress) {
    animator.cancel();
    setProgress(progress);
  }

  public void showSuccess() {
    state = STATE_SUCCESS;
    invalidate();
  }

  /**
   * @param current 滑动进度
   */
  public void setProgress(int current) {
    // Converts caller units to pixels, so scale 2 and current 30 give 15; minX keeps the first
    // nonzero result.
    progress = (int) (current / scale);
    if (minX == 0) {
      minX = progress;
    }
    invalidate();
  }

  /**
   * 设置seekBar的最大值
   *
   * @param max
   */
  public void setMax(int max) {
    // viewHeight is the thumb's diameter, so the travel width is viewWidth minus viewHeight; max
    // 220 with width 300 and height 40 gives a scale of about 0.846. Call this before setProgress
    // so the conversion uses this scale.
    this.scale = max * 1f / (viewWidth - viewHeight);
  }

  /**
   * 设置是否可触摸滑动
   *
   * @param touchable
   */
  public void setTouchable(boolean touchable) {
    this.touchable = touchable;
  }

  /** 回调滑动结果监听 */
  public interface SeekListener {

    /**
     * 滑动结果
     *
     * @param offset 滑动到的位置
     */
    void onProgress(int offset);

    void onDragStart();

    void onDragEnd();
  }
}
