/*
 * Drives the floating ball's edge animations through a BallHost. snapToNearestEdge picks the
 * closest edge and animates the ball there; three seconds after a snap ends, hideTask slides the
 * ball half off that edge and dims it. An Android Scroller supplies interpolated offsets, and
 * run() reposts itself on the host each frame, moving the host by the change since the previous
 * frame. The scrolling flag tells the two kinds of animation apart: when a snap ends, auto-hide is
 * scheduled and the listener is told; when a slide-out ends, the host's touch is locked instead.
 * Each new animation first cancels the running one and any pending hide.
 */
package cn.m4399.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.NotchScreenHelper;

/**
 * Animates the floating ball to the nearest screen edge and, after a delay,
 * slides it half off the screen.
 */
class FabScroller implements Runnable {
    private final BallHost host;
    private final Scroller scroller;
    private final ScrollEndListener listener;

    /**
     * Edge chosen by the last snap: 1 left, 2 right, 3 top, 4 bottom; slideOut moves the ball
     * further toward it.
     */
    private int edge = 1;
    /**
     * Scroller offsets already applied, so each frame moves the host only by the difference.
     */
    private int lastX;
    private int lastY;
    /**
     * True during a snap and false during a slide-out; it is read when the animation ends to
     * decide what follows.
     */
    private boolean scrolling;

    private boolean autoHideActive;
    private static final int MIN_DURATION_MS = 100;
    private static final int AUTO_HIDE_DELAY_MS = 3000;

    FabScroller(BallHost host, ScrollEndListener listener) {
        this.listener = listener;
        this.scroller = new Scroller(host.getContext(), new AccelerateDecelerateInterpolator());
        this.host = host;
    }

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            slideOut();
        }
    };

    private int computeDuration(int distance) {
        // The duration grows linearly at 250 ms per 800 px and is never under 100 ms: 800 px gives
        // 250 ms, while 200 px gives 62 ms and is raised to 100.
        int duration = (int) (Math.abs(distance) * 1.0F / 800.0F * 250.0F);
        return Math.max(duration, MIN_DURATION_MS);
    }

    private void startScroll(int x, int y, int duration) {
        if (!autoHideActive) {
            autoHideActive = true;
        }
        // Stopping the old animation and dequeuing this runnable first keeps two frame loops from
        // moving the ball at once; it also drops a pending auto-hide.
        cancelScroll();
        scroller.startScroll(0, 0, x, y, duration);
        host.post(this);
        lastX = 0;
        lastY = 0;
        scrolling = true;
    }

    private void postAutoHide() {
        cancelScroll();
        host.postDelayed(hideTask, AUTO_HIDE_DELAY_MS);
    }

    private void slideOut() {
        // 178 out of 255 leaves the ball at about 70% opacity while it is half hidden.
        host.setAlpha(178);
        // Sliding by half the ball size leaves half of it visible; a 120 px ball moves 60 px past
        // the edge it docked to.
        int half = host.getBallSize() / 2;

        switch (edge) {
            case 1:
                startScroll(-half, 0, MIN_DURATION_MS);
                break;
            case 2:
                startScroll(half, 0, MIN_DURATION_MS);
                break;
            case 3:
                startScroll(0, -half, MIN_DURATION_MS);
                break;
            case 4:
                startScroll(0, half, MIN_DURATION_MS);
                break;
        }
        // Cleared after startScroll set it, so run() treats this animation as a slide-out when it
        // ends.
        scrolling = false;
    }

    @Override
    public void run() {
        if (scroller.computeScrollOffset()) {
            int newX = scroller.getCurrX();
            int newY = scroller.getCurrY();
            // The host moves by a delta rather than to an absolute point, because the scroller
            // counts from (0, 0) relative to where the ball started.
            host.moveBy(newX - lastX, newY - lastY);
            host.post(this);
            lastX = newX;
            lastY = newY;
        } else {
            host.removeCallbacks(this);
            // A finished snap arms the three-second auto-hide and reports the end to the listener;
            // a finished slide-out skips both.
            if (scrolling) {
                postAutoHide();
                listener.onScrollEnd();
            }
            host.onScrollFinished();
            if (!scrolling) {
                // Only the end of a slide-out gives the host its locked look.
                host.setTouchLocked(true);
            }
        }
    }

    void cancelHide() {
        cancelScroll();
        host.removeCallbacks(hideTask);
        autoHideActive = false;
    }

    /**
     * Stops everything in flight: the pending hide, the scroller, and any queued frame.
     */
    void cancelScroll() {
        host.removeCallbacks(hideTask);
        scroller.forceFinished(true);
        host.removeCallbacks(this);
    }

    void snapToNearestEdge() {
        // Clears the locked look before the ball moves back into full view.
        host.setTouchLocked(false);
        int half = host.getBallSize() / 2;
        int ballX = host.getPosX();
        int ballY = host.getPosY();
        int screenW = host.getScreenWidth();
        int screenH = host.getScreenHeight();

        // The top and bottom sixths, judged by the ball's centre, take priority over left and
        // right; on an 1800 px screen with a 120 px ball, a ball at y 200 has its centre at 260,
        // which is under 300, so it docks to the top.
        if (ballY + half < screenH / 6) {
            edge = 3;
            int xTarget = 0;
            // This also pulls the ball back inside horizontally; with a width of 1080 and a ball
            // of 100, an x of 1000 is past 980, so xTarget is -20.
            if (ballX < 0) {
                xTarget = -ballX;
            } else if (ballX > screenW - half * 2) {
                xTarget = screenW - half * 2 - ballX;
            }
            // In portrait, with a centred notch wider than half the ball, a ball whose centre is
            // within half the notch width of the screen's centre stops the notch height below the
            // top instead of at y 0.
            if (NotchScreenHelper.isNotchCentered() && OperateCenter.getInstance().getConfig().isPortrait()
                    && NotchScreenHelper.getNotchWidth() > half) {
                if ((ballX + half < screenW / 2 + NotchScreenHelper.getNotchWidth() / 2
                        && ballX + half > screenW / 2)
                        || (ballX + half > screenW / 2 - NotchScreenHelper.getNotchWidth() / 2
                        && ballX + half < screenW / 2)) {
                    startScroll(xTarget, -ballY + NotchScreenHelper.getNotchHeight(),
                            computeDuration(ballY));
                } else {
                    startScroll(xTarget, -ballY, computeDuration(ballY));
                }
            } else {
                startScroll(xTarget, -ballY, computeDuration(ballY));
            }
        } else if (ballY + half > screenH * 5 / 6) {
            edge = 4;
            int xTarget = 0;
            if (ballX < 0) {
                xTarget = -ballX;
            } else if (ballX > screenW - half * 2) {
                xTarget = screenW - half * 2 - ballX;
            }
            startScroll(xTarget, screenH - half * 2 - ballY, computeDuration(screenH - ballY));
        } else {
            if (ballX < screenW / 2) {
                edge = 1;
                // The same notch check runs on the vertical axis in landscape, keeping the ball
                // the notch height to the right of x 0.
                if (NotchScreenHelper.isNotchCentered() && !OperateCenter.getInstance().getConfig().isPortrait()
                        && NotchScreenHelper.getNotchWidth() > half) {
                    if ((ballY + half < screenH / 2 + NotchScreenHelper.getNotchWidth() / 2
                            && ballY + half > screenH / 2)
                            || (ballY + half > screenH / 2 - NotchScreenHelper.getNotchWidth() / 2
                            && ballY + half < screenH / 2)) {
                        startScroll(-ballX + NotchScreenHelper.getNotchHeight(), 0, computeDuration(ballX));
                    } else {
                        startScroll(-ballX, 0, computeDuration(ballX));
                    }
                } else {
                    startScroll(-ballX, 0, computeDuration(ballX));
                }
            } else {
                edge = 2;
                // The right edge puts the ball fully inside, at the screen width minus the ball
                // size.
                startScroll(screenW - half * 2 - ballX, 0, computeDuration(screenW - ballX));
            }
        }
    }

    interface ScrollEndListener {
        void onScrollEnd();
    }
}
