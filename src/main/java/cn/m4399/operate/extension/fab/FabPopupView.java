/*
 * Shows tip bubbles one at a time in a window placed next to a floating ball, and queues further
 * tips. enqueue lays out each item and shows it at once if the auto-dismiss timer is idle, or else
 * adds it to pendingItems. placeWindow then picks the side of the ball, sets the anchor and arrow
 * placement and adds or updates the window. The bubble advances to the next queued item when the
 * user taps next or close, or when the five-second timer finishes; once the queue is empty,
 * dismiss removes the window. An event is reported for each display, look tap and close.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FabPopupView extends FabBaseView implements ActivityWatcher.SizeChangeCallback {
    /**
     * Extra pixels added to the ball size when deciding whether the ball counts as touching a
     * screen edge.
     */
    private static final int SNAP_GAP = 5;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * FIFO of items waiting behind the one on screen; onNextClick takes them from index 0.
     */
    private final List<PendingItem> pendingItems = new ArrayList<>();
    private final AutoDismissTimer timer = new AutoDismissTimer();
    private int screenWidth;
    private int screenHeight;
    private boolean attached;
    private int lastX;
    private int lastY;
    /**
     * Last ball position and size, kept so that advancing to the next item can re-place the window
     * without the caller.
     */
    private int lastSize;
    // For event report
    private PendingItem currentItem;

    FabPopupView(Context context) {
        super(context, createBuilder(context).build());

        layoutParams = FabLayoutUtils.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = FabLayoutUtils.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    boolean hasPending() {
        return pendingCount() > 0;
    }

    /**
     * A non-cancelable item never shows the next link, even when items are queued.
     */
    @Override
    boolean isLastItem() {
        return !super.item.cancelable || !hasPending();
    }

    @Override
    int pendingCount() {
        int cnt = 0;
        for (PendingItem item : pendingItems) {
            ++cnt;
        }
        return cnt;
    }

    /**
     * Shows the head of the queue: it records it for reporting, swaps in its item and listener,
     * re-places the window for the new height, restarts the five-second timer and redraws. On an
     * empty queue it removes the window instead.
     */
    @Override
    void onNextClick(boolean userAction) {
        super.onNextClick(userAction);

        if (!pendingItems.isEmpty()) {
            PendingItem item = pendingItems.get(0);
            currentItem = item;
            reportEvent(193);
            pendingItems.remove(0);

            super.item = item.item;
            setClickListener(item.listener);
            placeWindow(lastX, lastY, lastSize);
            timer.cancelCountdown();
            timer.startCountdown();
            invalidate();
        } else {
            dismiss();
        }
    }

    /**
     * The close event is reported against the current item before advancing, because onNextClick
     * replaces currentItem. Closing a non-cancelable item advances the queue without dropping
     * anything.
     */
    @Override
    void onClose(boolean userAction) {
        super.onClose(userAction);
        reportEvent(195);

        // If current item is not cancelable, just advance the queue
        if (!super.item.cancelable) {
            onNextClick(false);
        } else {
            // Or drop the pending items that are cancelable, then advance
            for (Iterator<PendingItem> iterator = pendingItems.iterator(); iterator.hasNext(); ) {
                PendingItem item = iterator.next();
                // Closing a cancelable item also discards every queued cancelable item before
                // advancing.
                if (item.item.cancelable) {
                    iterator.remove();
                }
            }
            onNextClick(false);
        }
    }

    @Override
    void onLookClick() {
        super.onLookClick();
        reportEvent(194);
    }

    /**
     * Send event via EventReporter.reportWithExtra
     *
     * @param eventCode
     *         Event code
     */
    private void reportEvent(int eventCode) {
        // With no current item nothing is reported. If building the JSON fails, the event is still
        // sent with a null extra. The title field falls back to the content when the title is
        // empty.
        String extra = null;
        try {
            if (currentItem == null) {
                return;
            }
            JSONObject json = new JSONObject()
                    .put("fab_title", TextUtils.isEmpty(currentItem.item.title)
                            ? currentItem.item.content
                            : currentItem.item.title)
                    .put("fab_type", currentItem.item.hint);
            extra = json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        EventReporter.reportWithExtra(eventCode, extra);
    }

    /**
     * x and y are the ball's top-left corner and width its size, in screen pixels. The side comes
     * from resolveSide, then the position and anchor are set so the arrow points at the ball's
     * centre. The first call adds the view to the window manager and later calls update it.
     */
    void placeWindow(int x, int y, int width) {
        if (super.item == null) {
            return;
        }

        // for status bar:
        int statusHeight = 0;
        // A status bar height is applied only on notched screens in landscape; in portrait it
        // stays 0.
        if (NotchScreenHelper.getNotchWidth() != 0) {
            statusHeight = OperateCenter.getInstance().getConfig().isPortrait() ?
                    0 :
                    NotchScreenHelper.getStatusBarHeight(SdkProvider.getInstance().getActivity());
        }

        // Update last ball bound
        lastX = x;
        lastY = y;
        lastSize = width;

        // We support top and side views(horizontal + vertical)
        // 1. For top or bottom placing window, update its position in windows:
        // - y = bottom of updated ball
        // - x = (between 0 to half of popWidth)
        // - x = (between half of popWidth to screenWidth - half of popWidth)
        // - x = (between screenWidth - half of popWidth to screenWidth)
        // 2. For side placing window, update its position in windows:
        // - x = left or right of ball
        // - y = center of ball

        final int popWidth = super.style.sizes.maxWidth;
        // For a ball of size 50 the edge threshold is 55.
        final int placeSide = resolveSide(x, y, width + SNAP_GAP);
        if (placeSide == Placement.SIDE_END) {
            super.placement.setAnchor(0.5F, 0.5F);
            layoutParams.x = x - popWidth - (super.style.icons.needsOffset ?
                    super.style.sizes.arrowSize :
                    0);
            layoutParams.y = y + width / 2 - measureHeight() / 2;
        } else if (placeSide == Placement.SIDE_BEGIN) {
            super.placement.setAnchor(0.5F, 0.5F);
            layoutParams.x = x + width + (super.style.icons.needsOffset ?
                    super.style.sizes.arrowSize :
                    0);
            layoutParams.y = y + width / 2 - measureHeight() / 2;
        } else if (placeSide == Placement.SIDE_TOP) {
            final int popLeft = x + width / 2;
            final int popTop = y + width;
            // Bound to left
            if (popLeft < popWidth / 2 + statusHeight) {
                // Near the left edge the window sits at x 0, which the clamp below moves to
                // statusHeight. The anchor fraction keeps the tip over the ball centre but never
                // closer than 1.5 arrowSize to the corner, which is rounded with radius arrowSize.
                if ((popLeft - statusHeight) < super.style.sizes.arrowSize * 3.0F / 2.0F) {
                    super.placement.setAnchor(
                            super.style.sizes.arrowSize * 3.0F / 2.0F / popWidth, 0.0F);
                } else {
                    super.placement.setAnchor(
                            (popLeft - statusHeight) * 1.0F / popWidth, 0.0F);
                }
                layoutParams.x = 0;
                layoutParams.y = popTop;
            } else if (popLeft > screenWidth - popWidth / 2) {
                // Near the right edge the window is pinned to the screen's right edge. For
                // example, with screenWidth 1080, popWidth 400 and the ball centre at 1000, fixed
                // is 1 - 80/400 = 0.8, the window x is 680, and the tip lands at 680 + 320 = 1000.
                float fixed = 1.0F - (screenWidth - popLeft) * 1.0F / popWidth;
                super.placement.setAnchor(fixed, fixed);
                layoutParams.x = screenWidth - popWidth;
                layoutParams.y = popTop;
            } else {
                super.placement.setAnchor(0.5F, 0.5F);
                layoutParams.x = popLeft - popWidth / 2;
                layoutParams.y = popTop;
            }
        } else {
            final int popLeft = x + width / 2;
            // A bottom arrow places the bubble above the ball, so its top is the ball's top minus
            // the bubble height.
            final int popTop = y - (super.style.icons.needsOffset ?
                    super.style.sizes.arrowSize :
                    0);
            // Bound to left
            if (popLeft < popWidth / 2 + statusHeight) {
                if ((popLeft - statusHeight) < super.style.sizes.arrowSize * 3.0F / 2.0F) {
                    super.placement.setAnchor(
                            super.style.sizes.arrowSize * 3.0F / 2.0F / popWidth, 0.0F);
                } else {
                    super.placement.setAnchor(
                            (popLeft - statusHeight) * 1.0F / popWidth, 0.0F);
                }
                layoutParams.x = 0;
                layoutParams.y = popTop - measureHeight();
            } else if (popLeft > screenWidth - popWidth / 2) {
                float fixed = 1.0F - (screenWidth - popLeft) * 1.0F / popWidth;
                super.placement.setAnchor(fixed, fixed);
                layoutParams.x = screenWidth - popWidth;
                layoutParams.y = popTop - measureHeight();
            } else {
                super.placement.setAnchor(0.5F, 0.5F);
                layoutParams.x = popLeft - popWidth / 2;
                layoutParams.y = popTop - measureHeight();
            }
        }

        // This must follow the anchor setup because it resets every inset. The bubble is then laid
        // out again with the arrow inset on the chosen side.
        super.placement.setArrowSide(placeSide, super.style.sizes.arrowSize);

        // Adjust x for toast never show at notch.
        if (layoutParams.x < statusHeight) {
            layoutParams.x = statusHeight;
        }

        requestLayout();
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks in order top, bottom, then right, so a ball in a corner snaps to the top or bottom
     * first. Anything else gets the arrow on the left, with the bubble to the right of the ball.
     */
    private int resolveSide(int lastX, int lastY, int width) {
        if (lastY <= width) {
            return Placement.SIDE_TOP;
        }
        if (lastY >= screenHeight - width) {
            return Placement.SIDE_BOTTOM;
        }
        if (lastX >= screenWidth - width) {
            return Placement.SIDE_END;
        }
        return Placement.SIDE_BEGIN;
    }

    /**
     * Clears the item, stops the timer, empties the queue and removes the window at once. The
     * attached flag is cleared first, so a failed removal is logged and not retried.
     */
    void dismiss() {
        super.item = null;
        timer.cancelCountdown();
        pendingItems.clear();
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception ex) {
                FabController.logger.e(
                        "remove pop view failed {0}", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Line breaks and heights are computed here, once per item, using the body paint. Showing an
     * item only sets it as current; the window itself is added or moved by placeWindow.
     */
    void enqueue(FabFactory.FabConfig item, FabFactory.HideListener listener) {
        if (item == null) {
            return;
        }

        // Insert to queue
        final PendingItem pendingItem = new PendingItem(item, listener);

        // Measure with the paints used for drawing
        setTitlePaint();
        // Title
        layoutTitle(item, super.style.sizes);
        setBodyPaint();
        // Then lines
        layoutText(item, super.paint, super.style.sizes);

        // Show at once when nothing is on display, else wait in the queue.
        if (timer.isIdle()) {
            // An idle timer means nothing is on screen, so this item becomes current and starts
            // its own five-second countdown.
            setClickListener(listener);
            super.item = item;
            timer.startCountdown();
            currentItem = pendingItem;
            reportEvent(193);
        } else {
            pendingItems.add(pendingItem);
        }
    }

    /**
     * Like dismiss but leaves the window attached; it simply draws nothing while item is null.
     */
    void clearAll() {
        super.item = null;
        timer.cancelCountdown();
        pendingItems.clear();
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
    }

    final class PendingItem {
        FabFactory.FabConfig item;
        FabFactory.HideListener listener;

        PendingItem(FabFactory.FabConfig item, FabFactory.HideListener listener) {
            this.item = item;
            this.listener = listener;
        }
    }

    /**
     * Five-second countdown per shown item; ticks are ignored. When it finishes it advances the
     * queue just as a next tap does.
     */
    private class AutoDismissTimer extends CountDownTimer {
        /**
         * Starts true, so the first enqueued item is shown immediately.
         */
        private boolean expired = true;

        AutoDismissTimer() {
            super(5000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            // Marked idle before advancing, so isIdle reads true if the queue turns out to be
            // empty and the window is dismissed.
            expired = true;
            onNextClick(false);
        }

        void cancelCountdown() {
            expired = true;
            cancel();
        }

        void startCountdown() {
            expired = false;
            start();
        }

        boolean isIdle() {
            return expired;
        }
    }
}
