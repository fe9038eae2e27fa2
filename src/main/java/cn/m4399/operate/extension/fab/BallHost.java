package cn.m4399.operate.extension.fab;

import android.content.Context;

/**
 * Interface that allows for a class to host a floating ball. The host receives
 * callbacks from the ball view (e.g., tap, drag, drop) and updates ball
 * position, etc.
 */
interface BallHost {
    /**
     * Deltas are in pixels relative to the current position. Implementations may clamp the result.
     */
    void moveBy(int dx, int dy);

    void setAlpha(int alpha);

    void setTouchLocked(boolean locked);

    int getPosX();

    int getPosY();

    int getScreenWidth();

    int getScreenHeight();

    /**
     * Used as the full diameter. Half of it is the allowed overhang past each edge.
     */
    int getBallSize();

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean removeCallbacks(Runnable runnable);

    void onScrollFinished();

    void onTap();

    void onLongPress();

    void onStateChanged(Context context, boolean changed);

    void onDrag(int x, int y);

    void onSettled();

    Context getContext();
}
