/*
 * Draws the floating record pill: a rounded background plus content that depends on the mode. In
 * full mode it shows a time label with a run icon while recording, or stop and menu icons once
 * stopped; in compact mode it shows a menu icon with a rotating edit bitmap, or a save animation.
 * ProgressTicker, run each second by the single-thread timer from startTimer, advances
 * elapsedSeconds and the label in the shared ViewState. requestClose turns a touch position and
 * the container state into a result code for the caller. ObjectAnimators drive progress, rotation,
 * scale and expansion through the @Keep setters, each of which invalidates.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends View {
    /**
     * Fixed at construction; picks the compact layout over the full one in onDraw, onMeasure and
     * requestClose.
     */
    private final boolean compact;
    private final Paint paint;

    /**
     * Shared with ProgressTicker, which writes its label, and replaced wholesale by prepare.
     */
    ViewState state;
    // The elapsed recording time.
    int elapsedSeconds = 0;
    /**
     * Driven 0 to 101 by the intro; drawProgress hides the ring at 0 and at 101.
     */
    private int progress;
    private float rotation;
    /**
     * Angle at the last redraw; setRotate compares against it to skip frames.
     */
    private float lastRotation;
    /**
     * Full mode: true after finish. Compact mode: true from the save request until the expand
     * animation ends.
     */
    boolean stopped;
    /**
     * How far, in px, the scale bar extends left of the ring; 0 means not drawn.
     */
    private float scale;
    /**
     * Expand animation value; 0 means not started and -1 means finished, and neither is drawn.
     */
    private float expandFraction;

    /**
     * Set when the compact save animation starts; requestClose ignores calls until startRotation
     * clears it.
     */
    private boolean locked;

    private ObjectAnimator rotateAnimator;
    /**
     * At most one executor is kept; startTimer and finish shut the old one down before dropping
     * it.
     */
    private ScheduledExecutorService timer;

    SuspensionView(Context context, ViewState state, boolean compact) {
        super(context);
        this.compact = compact;
        this.state = state;

        // Centered alignment makes every drawText x coordinate the text's horizontal center.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
    }

    private void playIntro() {
        AnimatorSet intro = state.render.introAnimator;
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(this, "progress", 0, 101).setDuration(1000);
        // Ends at menuBounds.bottom; drawExpand compares scale against this value to reset the
        // bar.
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "scale", 0, state.geometry.menuBounds.bottom).setDuration(1000);
        // Grows to padding and then goes to -1, which makes setExpand end the save state.
        ObjectAnimator expandAnim = ObjectAnimator.ofFloat(this, "expand", 0, state.geometry.padding, -1f).setDuration(1000);
        intro.playSequentially(progressAnim, scaleAnim, expandAnim);
        state.render.introAnimator.start();
    }

    private void drawContent(Canvas canvas) {
        if (stopped) {
            drawProgress(canvas);
            drawScaleBar(canvas);
            drawExpand(canvas);
        } else {
            drawIdle(canvas);
        }
    }

    private void drawIdle(Canvas canvas) {
        // setRotate replaces the matrix instead of adding to it, so each frame starts fresh before
        // the bitmap is moved to stopBounds' top-left corner.
        state.render.matrix.setRotate(rotation, state.geometry.centerX, state.geometry.centerX);
        state.render.matrix.postTranslate(state.geometry.stopBounds.left, state.geometry.stopBounds.top);
        canvas.drawBitmap(state.render.editIcon, state.render.matrix, null);
    }

    private void drawProgress(Canvas canvas) {
        // Nothing to draw before the start or after the end of the progress.
        if (progress == 0 || progress == 101) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(DensityUtils.dpToPx(2));
        paint.setColor(getResources().getColor(Res.color("m4399_color_primary")));
        // Half the ring's width, truncated: a ring from 36 dp to 68 dp at 2 px per dp is 64 px
        // wide, so the radius is 32.
        final float radius = (int) ((state.geometry.ringBounds.right - state.geometry.ringBounds.left) / 2);
        // Vertical middle of the padded pill; height 72 plus padding 8 gives 40.
        final int centerY = (state.geometry.height + state.geometry.padding) >> 1;
        canvas.drawCircle(state.geometry.ringBounds.left + radius, centerY, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(Res.color("m4399_ope_color_ffffff")));
        // Sweeps clockwise from the bottom (90°) by 3.6° per percent, so 50 gives 180°.
        canvas.drawArc(state.geometry.ringBounds, 90, progress * 360f / 100, false, paint);
        // Integer math leaves progress unchanged, so 42 becomes "42%".
        String p = progress * 100 / 100 + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(state.geometry.density * 9);
        paint.getFontMetrics(state.render.fontMetrics);
        // ascent is negative, so subtracting this midpoint moves the baseline down and centers the
        // text on y.
        float fontBaseLine = (state.render.fontMetrics.descent + state.render.fontMetrics.ascent) / 2;
        canvas.drawText(p, state.geometry.ringBounds.left + radius, state.geometry.ringBounds.top + radius - fontBaseLine, paint);
    }

    private void drawScaleBar(Canvas canvas) {
        if (scale == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(Res.color("m4399_color_primary")));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The bar keeps the ring's right edge and stretches scale px to the left.
            final float left = state.geometry.ringBounds.left - scale;
            final float top = state.geometry.ringBounds.top;
            final float right = state.geometry.ringBounds.right;
            final float bottom = state.geometry.ringBounds.bottom;
            canvas.drawRoundRect(left, top,
                    right, bottom, state.geometry.radius, state.geometry.radius, paint);
        }
    }

    private void drawExpand(Canvas canvas) {
        if (expandFraction == 0 || expandFraction == -1) {
            return;
        }

        // Reset the scale bar once it has fully grown.
        if (scale == state.geometry.menuBounds.bottom) {
            // Drops the fully grown bar so the expanding background replaces it.
            scale = 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(Res.color("m4399_color_primary")));

            // The fill grows outward by expandFraction on every side; with padding 8 and fraction
            // 8 the left edge reaches 0.
            final float left = state.geometry.padding - expandFraction;
            final float top = state.geometry.padding - expandFraction;
            final float right = state.geometry.width + expandFraction;
            final float bottom = state.geometry.height + expandFraction;
            canvas.drawRoundRect(left, top,
                    right, bottom, state.geometry.radius, state.geometry.radius, paint);
        }
        paint.setColor(Color.WHITE);
        // The label grows together with the background.
        paint.setTextSize(state.geometry.textSize + expandFraction);
        paint.getFontMetrics(state.render.fontMetrics);
        float fontBaseLine = (state.render.fontMetrics.descent + state.render.fontMetrics.ascent) / 2;
        canvas.drawText(Res.getString(Res.string("m4399_record_suspension_dialog_anim_save")),
                (state.geometry.padding + state.geometry.width) >> 1,
                ((state.geometry.padding + state.geometry.height) >> 1) - fontBaseLine,
                paint);
    }

    /**
     * Marks the view stopped, re-measures it to the narrower width, and stops the timer. It then
     * reports event 76 with the duration in milliseconds: 125 seconds gives 125000.
     */
    final void finish() {
        stopped = true;
        // onMeasure's width depends on stopped, so a new layout pass is needed.
        requestLayout();
        if (timer != null) {
            // shutdownNow stops further ticks, so the label keeps the last value written.
            timer.shutdownNow();
            timer = null;
        }
        try {
            JSONObject props = new JSONObject();
            props.put("duration", elapsedSeconds * 1000L);
            EventReporter.reportWithExtra(76, String.valueOf(props));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(Res.color("m4399_ope_record_rect_bg")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(state.geometry.padding, state.geometry.padding,
                    state.geometry.width, state.geometry.height, state.geometry.radius, state.geometry.radius,
                    paint);
        }

        // Compact mode always shows the menu icon and lets drawContent choose the idle or save
        // drawing.
        if (compact) {
            state.render.icons[2].draw(canvas);
            drawContent(canvas);
        } else if (stopped) {
            state.render.icons[2].draw(canvas);
            state.render.icons[1].draw(canvas);
        } else {
            paint.getFontMetrics(state.render.fontMetrics);
            paint.setColor(Color.WHITE);
            paint.setTextSize(state.geometry.textSize);
            float fontBaseLine = (state.render.fontMetrics.descent + state.render.fontMetrics.ascent) / 2;
            // While elapsedSeconds is 1, each draw requests another.
            if (elapsedSeconds == 1) {
                invalidate();
            }
            // Because the paint centers text, 26 dp is the label's center x.
            canvas.drawText(state.render.label, DensityUtils.dpToPx(26),
                    ((state.geometry.padding + state.geometry.height) >> 1) - fontBaseLine,
                    paint);

            Drawable core = state.render.icons[0];
            // Align the run icon to the right edge.
            core.setBounds(state.geometry.width - state.geometry.iconSize,
                    (state.geometry.height - state.geometry.iconSize) / 2 + state.geometry.padding,
                    state.geometry.width - state.geometry.padding,
                    (state.geometry.height + state.geometry.iconSize) / 2);
            core.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs: 68 dp when stopped or compact, else 74 dp, with padding
        // added to both sides. At 2 px per dp the recording size is 152 by 80.
        if (stopped || compact) {
            state.geometry.width = DensityUtils.dpToPx(68f);
        } else {
            state.geometry.width = DensityUtils.dpToPx(74f);
        }
        setMeasuredDimension(state.geometry.width + state.geometry.padding, state.geometry.height + state.geometry.padding);
    }

    /**
     * Replaces this view's state with freshly computed px geometry, icons and the edit bitmap,
     * then returns a window view built on that same state. The context comes from the SDK's
     * current activity.
     */
    public SuspensionWindowView prepare() {
        Context context = SdkProvider.getInstance().getActivity();
        state = new ViewState();
        // Pixels per sp, so textSize below is 12 sp in px.
        state.geometry.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, context.getResources().getDisplayMetrics());
        state.geometry.textSize = state.geometry.density * 12f;
        paint.setTextSize(state.geometry.textSize);

        state.geometry.width = DensityUtils.dpToPx(74f);
        state.geometry.height = DensityUtils.dpToPx(36f);
        state.geometry.radius = DensityUtils.dpToPx(24f);
        state.geometry.iconSize = DensityUtils.dpToPx(28f);
        state.geometry.padding = DensityUtils.dpToPx(4f);
        state.geometry.menuBounds = new Rect(
                DensityUtils.dpToPx(10f),
                DensityUtils.dpToPx(8f),
                DensityUtils.dpToPx(34f),
                DensityUtils.dpToPx(32f)
        );
        state.geometry.stopBounds = new Rect(
                DensityUtils.dpToPx(40f),
                DensityUtils.dpToPx(8f),
                DensityUtils.dpToPx(64f),
                DensityUtils.dpToPx(32f)
        );
        state.geometry.ringBounds = new RectF(
                new Rect(
                        DensityUtils.dpToPx(36f),
                        DensityUtils.dpToPx(4f),
                        DensityUtils.dpToPx(68f),
                        DensityUtils.dpToPx(36f)
                )
        );
        Drawable ic_run = Res.getDrawable(Res.drawable("m4399_record_sus_edit_run"));
        Drawable ic_stop = Res.getDrawable(Res.drawable("m4399_record_sus_edit_stop"));
        Drawable ic_menu = Res.getDrawable(Res.drawable("m4399_record_sus_menu_more"));
        state.render.icons = new Drawable[]{ic_run, ic_stop, ic_menu};
        // The run icon gets no fixed bounds here; onDraw sets them on every frame.
        state.render.icons[1].setBounds(state.geometry.stopBounds);
        state.render.icons[2].setBounds(state.geometry.menuBounds);

        state.render.editIcon = BitmapFactory.decodeResource(getResources(), Res.drawable("m4399_record_sus_edit"));
        // Half the bitmap width, used as the rotation pivot in drawIdle.
        state.geometry.centerX = state.render.editIcon.getWidth() / 2;
        return new SuspensionWindowView(context, state, compact);
    }

    /**
     * Clears the stopped state and the count, re-measures to the recording width, and restarts
     * ticking from zero.
     */
    public void reset() {
        stopped = false;
        elapsedSeconds = 0;
        requestLayout();
        startTimer();
    }

    public void startTimer() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        timer = Executors.newSingleThreadScheduledExecutor();
        // Fixed rate with no initial delay: the first tick shows 0 at once, then one tick per
        // second.
        timer.scheduleAtFixedRate(new ProgressTicker(this), 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Does nothing while locked, and the callback is not called. A touch left of half the width,
     * when stopped or compact, gives code 1; at width 136 that means currentSus below 68. Compact
     * recording (state 4) gives code 2 with prepareRecordFile's result and starts the save
     * animation. In full mode, state 4 finishes and gives code 3 with the label; any other state
     * gives code 4.
     */
    public void requestClose(final int currentSus, AlListener<Void> cb) {
        if (locked) {
            return;
        }
        final RecordContainer container = RecordContainer.getInstance();
        if ((stopped || compact) && currentSus < state.geometry.width / 2) {
            cb.onFinished(new AlResult<>(1, true, String.valueOf(compact)));
            if (compact) {
                // Compact mode needs startRotation to have run first, so that rotateAnimator
                // exists.
                rotateAnimator.cancel();
            }
            return;
        }
        if (compact) {
            if (!stopped && container.getState() == 4) {
                cb.onFinished(new AlResult<>(2, true, container.storage.prepareRecordFile(false)));
                // Locks until startRotation, so repeated touches cannot restart the intro.
                stopped = locked = true;
                playIntro();
            }
        } else {
            if (container.getState() == 4) {
                finish();
                cb.onFinished(new AlResult<>(3, true, state.render.label));
            } else {
                cb.onFinished(new AlResult<>(4, true, ""));
            }
        }
    }

    /**
     * Unlocks requestClose and spins the edit icon once every 2 seconds, linearly and without end.
     */
    public void startRotation() {
        locked = false;
        rotateAnimator = ObjectAnimator.ofFloat(this, "rotate", 0, 360f).setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    @Keep
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Keep
    public void setRotate(float rotation) {
        this.rotation = rotation;
        // Redraws only at 0, when the last drawn angle was ≤0 or ≥335, or after more than 20° of
        // turn. For example, if the last angle was 100, then 115 is skipped and 121 redraws. Near
        // 335 and above every frame redraws, so the wrap back to small angles is drawn.
        if (rotation == 0 || lastRotation <= 0 || lastRotation >= 335 || lastRotation + 20 < rotation) {
            lastRotation = rotation;
            invalidate();
        }
    }

    @Keep
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Keep
    public void setExpand(float fraction) {
        expandFraction = fraction;
        // -1 is the last expand value; clearing stopped sends drawContent back to drawIdle, and
        // the rotation stops.
        if (fraction == -1) {
            stopped = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    /**
     * Holds px geometry and drawing objects shared by this view, ProgressTicker, and the window
     * view made in prepare.
     */
    static class ViewState {

        final Geometry geometry = new Geometry();
        final Render render = new Render();

        /**
         * All sizes are in px except density, which is px per sp.
         */
        static class Geometry {
            int width;
            int height;
            int radius;
            int iconSize;
            int padding;
            float density;
            float textSize;

            Rect stopBounds;
            Rect menuBounds;
            RectF ringBounds;

            int centerX;
        }

        static class Render {
            Drawable[] icons;
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            /**
             * Written by the ticker thread; read by onDraw and requestClose.
             */
            String label;

            Bitmap editIcon;
            Matrix matrix = new Matrix();
            /**
             * One set per ViewState, reused by playIntro.
             */
            AnimatorSet introAnimator = new AnimatorSet();
        }
    }
}
