/*
 * Turns raw touch events on the floating view into drags, a glide to the screen edge, or a single
 * tap. onTouch records the down point and the last point, moves the host by each step's delta once
 * the finger passes the touch slop, and on release either starts SnapScroller or reports the tap
 * offset through the host. SnapScroller drives a Scroller from a Runnable posted on the host,
 * moving the host by the change between frames until the scroll finishes. touchSlop is static and
 * is rewritten by every new instance.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

class SuspensionTouchHelper {
    private static int touchSlop;
    private final ViewHost view;
    private final SnapScroller scroller;

    /**
     * Flag of a long press
     */
    private boolean longPress;
    private boolean moved;

    /**
     * The coordinates of touch
     */
    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    private long downTime;

    /**
     * Set after a tap is reported; every later event is ignored until the next ACTION_DOWN clears
     * it.
     */
    private boolean dragged;

    SuspensionTouchHelper(ViewHost view) {
        this.view = view;
        this.scroller = new SnapScroller(view);
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * The left edge may pass the right side by half the width: with screen width 1080 and width
     * 200, left must stay within 0..980 (1080 - 200 + 100). Top must stay within 0..screenHeight -
     * height.
     */
    private boolean isOutOfBounds() {
        return view.getLeftBound() < 0
                || view.getLeftBound() > view.getRightBound() - view.getWidth() + view.getWidth() / 2
                || view.getTopBound() < 0
                || view.getTopBound() > view.getBottomBound() - view.getHeight();
    }

    void cancelScroll() {
        scroller.reset();
    }

    void stopScrolling() {
        scroller.snapToEdge();
    }

    /**
     * Process the event of touch on the widget.
     *
     * @param event The motion event.
     * @return Always true.
     */
    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Any glide in progress stops so that the finger takes over the view.
            scroller.abortScroll();
            lastX = downX = (int) event.getRawX();
            lastY = downY = (int) event.getRawY();
            dragged = false;
            // Record the moment the finger was pressed.
            downTime = System.currentTimeMillis();
            longPress = false;
            moved = false;
        }

        if (dragged) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // If the time taken is greater than 500ms, it is treated as a long press.
            if (System.currentTimeMillis() - downTime > 500) {
                longPress = true;
            }
            final int rawX = (int) event.getRawX();
            final int rawY = (int) event.getRawY();

            // The diff values are measured since the previous event and drive the move; the moving
            // values are measured since the down point and only decide whether the slop was
            // passed.
            int diffX = rawX - lastX;
            int diffY = rawY - lastY;
            lastX = rawX;
            lastY = rawY;

            int movingX = Math.abs(rawX - downX);
            int movingY = Math.abs(rawY - downY);
            int maxMovement = Math.max(movingX, movingY);

            // Bounds are checked at the current position before each move; with a slop of 16, a
            // finger 20 px from the down point makes the view shift by this step's delta.
            if (maxMovement > touchSlop && !isOutOfBounds()) {
                view.setSize(diffX, diffY);
                moved = true;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Not a click event, but a long press or a drag.
            if (longPress || moved) {
                // Auto scroll the widget.
                stopScrolling();
            } else {
                // Tap path: the offset passed on is the down X minus the view's left edge, less a
                // status bar height when in landscape without notch compatibility on a device that
                // needs it, or on one listed model; another listed model doubles that bias.
                String deviceName = Device.Model;

                int offBias = 0;
                if (!OperateCenter.getInstance().getConfig().isPortrait() && !OperateCenter
                        .getInstance().getConfig().compatNotch() && NotchScreenHelper.shouldCompat()) {
                    offBias = NotchScreenHelper.getStatusBarHeight(view.getContext());
                }

                if ("vivo Y85A".equals(deviceName)) {
                    offBias = NotchScreenHelper.getStatusBarHeight(view.getContext());
                }

                if ("SM-G8870".equals(deviceName)) {
                    offBias *= 2;
                }

                // Click action is triggered.
                view.setAlpha(downX - view.getLeftBound() - offBias);
                dragged = true;
            }
        }
        return true;
    }

    private static class SnapScroller implements Runnable {
        private static final int MIN_DURATION = 100;
        private final ViewHost view;
        private final Scroller scroller;
        private boolean scrolling;

        private int lastScrollX;
        private int lastScrollY;

        SnapScroller(ViewHost view) {
            this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
            this.view = view;
        }

        /**
         * Each frame applies only the change since the previous frame, so the host's total move
         * equals the scroller's travel measured from the start values set in snapToEdge.
         */
        @Override
        public void run() {
            boolean finished = !scroller.computeScrollOffset();
            if (finished) {
                view.removeCallbacks(this);
            } else {
                int newScrollX = scroller.getCurrX();
                int newScrollY = scroller.getCurrY();
                int diffX = newScrollX - lastScrollX;
                int diffY = newScrollY - lastScrollY;

                view.setSize(diffX, diffY);

                view.post(this);
                lastScrollX = newScrollX;
                lastScrollY = newScrollY;
            }
        }

        void reset() {
            abortScroll();
            scrolling = false;
        }

        void abortScroll() {
            scroller.forceFinished(true);
            view.removeCallbacks(this);
        }

        /**
         * In the left half the scroll starts at finalX while lastScrollX is 0, so the first frame
         * adds finalX and the view ends at finalX, the margin. In the right half it ends at
         * screenWidth - width. Y starts at finalY with lastScrollY equal to it and zero travel, so
         * the view never moves vertically here.
         */
        void snapToEdge() {
            final int x = view.getLeftBound();
            if (!scrolling) {
                scrolling = true;
            }

            abortScroll();

            int llocationY;

            final int finalX;
            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                finalX = DensityUtils.dpToPx(12);
            } else {
                finalX = DensityUtils.dpToPx(46);
            }

            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                llocationY = DensityUtils.dpToPx(41);
            } else {
                llocationY = DensityUtils.dpToPx(21);
            }

            final int finalY = llocationY;

            int startX = view.getLeftBound();
            int scrollDiffX;
            if (x < view.getRightBound() / 2) {
                scrollDiffX = -startX;
                // Duration is 250 ms per 800 px with a floor of MIN_DURATION: 400 px gives 125 ms,
                // while 160 px gives 50, so 100 ms is used.
                scroller.startScroll(finalX, finalY, scrollDiffX, 0,
                        Math.max((int) (Math.abs(scrollDiffX) * 1.0f / 800F * 250F), MIN_DURATION));
            } else {
                int targetLeft = view.getRightBound() - view.getWidth();
                scrollDiffX = targetLeft - startX;
                scroller.startScroll(0, finalY, scrollDiffX, 0,
                        Math.max((int) (Math.abs(scrollDiffX) * 1.0f / 800F * 250F), MIN_DURATION));
            }

            view.post(this);
            lastScrollX = 0;
            lastScrollY = finalY;
        }
    }
}
