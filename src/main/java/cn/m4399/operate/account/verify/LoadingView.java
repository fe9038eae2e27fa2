/*
 * A spinner that rotates its image around the view centre. A ValueAnimator supplies values, and
 * each value becomes an angle in 5-degree steps. stopLoading only flags the stop; the update
 * callback cancels the animation once the angle is near zero, so the image comes to rest upright.
 * The view is disabled while it spins.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    private static final float DEGREES_PER_STEP = 5;

    private final ValueAnimator animator;
    private int rotation = 0;
    private boolean stopping = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The huge range and duration make the animation practically endless. With a linear
        // interpolator, Integer.MAX_VALUE/10 steps over Integer.MAX_VALUE ms is one step every 10
        // ms, which is 500 degrees per second.
        animator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Keep rotation degrees in range of [0,360).
        rotation = (int) ((((int) animation.getAnimatedValue()) * DEGREES_PER_STEP) % 360);
        // Because angles move in 5-degree steps, the first angle below 10 or above 350 after a
        // stop request ends the spin, for example 355 or 0. The angle is then snapped to 0.
        if (stopping && (rotation < 10 || rotation > 350)) {
            rotation = 0;
            animation.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(rotation, this.getWidth() >> 1, this.getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the animator from invalidating a view that is no longer attached.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    public void startLoading() {
        setEnabled(false);
        stopping = false;
        // When the animator is already running it is not restarted, so a second call only clears a
        // pending stop.
        if (!animator.isRunning()) {
            animator.start();
        }
    }


    public void stopLoading() {
        setEnabled(true);
        stopping = true;
    }
}
