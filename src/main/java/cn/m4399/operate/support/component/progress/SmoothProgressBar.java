/*
 * Animates a 0 to 100 horizontal progress bar toward each new value with an ObjectAnimator on the
 * progress property. Any running animation is cancelled first, so only one runs at a time. The bar
 * jumps without animation when asked to, or when the value drops. Reaching 100 hides it, either at
 * once or when an animation that was not cancelled ends.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar (0 to 100) for page loading. It glides to each new value, hides when
 * the load completes and shows again when a new load starts.
 */
public class SmoothProgressBar extends ProgressBar {
    private static final int MAX = 100;
    private static final long DURATION = 300;
    /**
     * The last animation started, kept so the next call can cancel it.
     */
    private ObjectAnimator animator;

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        // Passing the horizontal style attribute as the default makes the bar draw as a line
        // rather than a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(MAX);
    }

    public void changeProgress(final int progress, boolean animate) {
        // Cancelling fires onAnimationCancel, so the old animation's end listener will not hide
        // the bar.
        if (animator != null) {
            animator.cancel();
        }
        setVisibility(VISIBLE);
        // A lower value means a new load has started, so the bar restarts from there at once.
        if (!animate || progress < getProgress()) {
            setProgress(progress);
            hideIfComplete(progress);
            return;
        }

        // Example: at 40, changeProgress(100, true) animates from 40 to 100 over 300 ms and then
        // hides the bar. A call with 20 during that animation cancels it and shows 20 at once.
        animator = ObjectAnimator.ofInt(this, "progress", getProgress(), progress);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            // A flag per animation: onAnimationEnd also runs after a cancel, and without this flag
            // a superseded animation could hide the bar.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    hideIfComplete(progress);
                }
            }
        });
        animator.start();
    }

    private void hideIfComplete(int progress) {
        if (progress >= MAX) {
            setVisibility(GONE);
        }
    }
}
