/*
 * Hosts the suspension as a window-manager overlay and implements the ViewHost calls that the
 * touch helper uses: moving by deltas, reporting bounds and forwarding a tap offset. Position is
 * kept in posX/posY and in the window params, and updateViewLayout runs only when the params
 * change. show and hide add and remove the view once each, tracked by attached, and results of
 * requestClose go to the listener the controller sets.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.RecorderWindowParams;
import cn.m4399.operate.extension.fab.FabLayoutUtils;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

/**
 * Window view of suspension.
 */
@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionWindowView extends SuspensionView implements ViewHost {
    private final SuspensionTouchHelper touchHandler;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;

    private int screenWidth;
    private int screenHeight;

    private int posX;
    private int posY;

    // Last position applied to the window.
    private int lastLaidX;
    private int lastLaidY;

    private OnSuspensionEventListener listener;
    private boolean attached;

    SuspensionWindowView(Context context, ViewState initialState, boolean showTip) {
        super(context, initialState, showTip);

        this.touchHandler = new SuspensionTouchHelper(this);
        this.layoutParams = RecorderWindowParams.createParams();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the constructor stops here, leaving the screen size at zero and
        // starting neither the rotation nor the timer.
        if (windowManager == null) {
            return;
        }

        Pair<Integer, Integer> screenSize = FabLayoutUtils.getScreenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;
        if (showTip) {
            super.startRotation();
        } else {
            super.startTimer();
        }
    }

    /**
     * The params get the raw coordinates, while posY is clamped to 0..screenHeight - height: for y
     * = -30, params.y is -30 but posY is 0, so bounds checks and the next delta start from 0. X is
     * not clamped.
     */
    private void setPosition(int x, int y) {
        WindowManager.LayoutParams params = layoutParams;

        params.x = posX = x;
        params.y = posY = y;

        if (y < 0) {
            posY = 0;
        } else if (y > screenHeight - getHeight()) {
            posY = screenHeight - getHeight();
        }
    }

    @Override
    public void setSize(int diffX, int diffY) {
        // Deltas that arrive while the view is detached are dropped.
        if (!attached) {
            return;
        }

        final int finalX = posX + diffX;
        final int finalY = posY + diffY;

        setPosition(finalX, finalY);

        WindowManager.LayoutParams params = layoutParams;
        // Update view's layout when the position changed.
        if (lastLaidX != params.x || lastLaidY != params.y) {
            lastLaidX = params.x;
            lastLaidY = params.y;
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every touch event first notifies the listener, so the tip hides on any touch, and is then
     * consumed by the touch helper, which always returns true.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // reset the tip.
        listener.onReset();
        return touchHandler.onTouch(event);
    }

    @Override
    public void setAlpha(int moveX) {
        // The tap offset is handed to requestClose; its result code and message become the action
        // and message of onResult, and are dropped when no listener is set.
        requestClose(moveX, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (listener != null) {
                    listener.onResult(result.code(), result.message());
                }

            }
        });
    }

    @Override
    public int getLeftBound() {
        return posX;
    }

    @Override
    public int getTopBound() {
        return this.posY;
    }

    @Override
    public int getRightBound() {
        return screenWidth;
    }

    @Override
    public int getBottomBound() {
        return screenHeight;
    }

    /**
     * Attach the view to the window, and show it on the screen.
     */
    void show() {
        // addView runs only on the first show, but every call makes the view glide to the nearer
        // edge.
        if (!attached) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        touchHandler.stopScrolling();
    }

    /**
     * Detach the view from the window, and the view is no longer shown.
     */
    void hide() {
        if (!attached) {
            return;
        }
        // The glide is stopped before detaching so that no frame moves a removed view; removal
        // errors are printed rather than thrown, with attached already false.
        touchHandler.cancelScroll();
        attached = false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    boolean isAttached() {
        return attached;
    }

    /**
     * Sets the listener to be notified of results and resets.
     *
     * @param listener The listener to notify.
     */
    void setListener(OnSuspensionEventListener listener) {
        this.listener = listener;
    }

    /**
     * The listener of suspension result.
     */
    public interface OnSuspensionEventListener {
        /**
         * The last action invoked.
         *
         * @param action  One of ACTION_xxx int value.
         * @param message Message for this action.
         */
        void onResult(int action, String message);

        /**
         * Called when the suspension was touched.
         */
        void onReset();
    }
}
