/*
 * Provides the floating ball window itself. It adds and removes its view through the
 * WindowManager, turns moves from TouchHandler and FabScroller into window layout updates, and
 * forwards gestures and animation events to one BallListener. Two positions are tracked: posX/posY
 * may sit up to half a ball off-screen so docking and hiding can be measured, while layoutParams
 * keeps the window fully on-screen. Each move recomputes the dock state and progress from
 * posX/posY and hands them to the parent view for drawing. The screen size comes from
 * FabLayoutUtils and is replaced by onSizeChanged; the window position is saved and restored as
 * fractions of that size.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.NavigationBarHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.List;

/**
 * Floating ball view added to the window manager. Manages touch input, window layout,
 * and dock state.
 */
@SuppressLint("ViewConstructor")
class FloatingBall
        extends FloatingBallView
        implements ActivityWatcher.SizeChangeCallback, BallHost {
    /**
     * Set only by attach when the view is added and cleared by detach; it gates moves and keeps
     * the view from being added or removed twice.
     */
    private boolean attached;
    private int screenWidth;
    private int screenHeight;
    private BallListener listener;

    private final TouchHandler touchHandler;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;

    // Current ball position
    private int posX;
    /**
     * Logical position, clamped to at most half a ball outside each edge, read by FabScroller and
     * TouchHandler.
     */
    private int posY;

    /**
     * Last window position sent to the window manager, so moveBy can skip updates that would
     * change nothing.
     */
    private int lastLayoutX;
    private int lastLayoutY;

    FloatingBall(Context context, FloatingBallView.BallStyles styles) {
        super(context, styles);
        touchHandler = new TouchHandler(this, styles.colors.logoIndex);
        layoutParams = FabLayoutUtils.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> size = FabLayoutUtils.getScreenSize(context);
        // When the helper reports a visible navigation bar, the usable width is 4 dp narrower.
        screenWidth = size.first - (NavigationBarHelper.navBarVisible ? DensityUtils.dpToPx(4.0F) : 0);
        screenHeight = size.second;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.handleTouch(event);
    }

    /**
     * Window coordinates are clamped to keep the whole ball on-screen, and logical coordinates to
     * at most half a ball off; with a width of 1080, a ball of 100 and an x of -70, layoutParams.x
     * becomes 0 and posX becomes -50.
     */
    private void applyPosition(int x, int y) {
        layoutParams.x = posX = x;
        layoutParams.y = posY = y;

        int halfSize = getBallSize() / 2;
        int fullSize = getBallSize();

        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - fullSize) {
            layoutParams.x = screenWidth - fullSize;
        }

        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - fullSize) {
            layoutParams.y = screenHeight - fullSize;
        }

        if (x < -halfSize) {
            posX = -halfSize;
        } else if (x > screenWidth - halfSize) {
            posX = screenWidth - halfSize;
        }

        if (y < -halfSize) {
            posY = -halfSize;
        } else if (y > screenHeight - halfSize) {
            posY = screenHeight - halfSize;
        }
    }

    @Override
    public void moveBy(int deltaX, int deltaY) {
        // Moves made before attach or after detach are dropped, so animations running then leave
        // the position unchanged.
        if (!attached) {
            return;
        }

        posX += deltaX;
        posY += deltaY;
        applyPosition(posX, posY);

        // Dock progress comes from the logical position, so the view can draw how far the ball is
        // pushed past an edge even though the window itself is clamped.
        touchHandler.computeDock(posX, posY);
        dockSide = touchHandler.dockState;
        setDockProgress(touchHandler.offset, touchHandler.fraction);

        // Once the window is pinned against an edge, further pushes change only posX/posY and cost
        // no layout pass.
        if (lastLayoutX != layoutParams.x || lastLayoutY != layoutParams.y) {
            lastLayoutX = layoutParams.x;
            lastLayoutY = layoutParams.y;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                // A failed layout update is printed, and the logical move is kept.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        if (!attached && listener == null) {
            return;
        }
        // Repeated reports of the current size do nothing.
        if (newWidth == screenWidth && newHeight == screenHeight) {
            return;
        }

        ActivityManager am = (ActivityManager) SdkProvider.getInstance().getActivity()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The new size is taken only when the top activity of the running task is the SDK's
        // current activity, so size changes from other screens are ignored.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.size() <= 0) {
            return;
        }
        ComponentName top = tasks.get(0).topActivity;
        if (top == null) {
            return;
        }
        if (!top.getClassName().equals(SdkProvider.getInstance().getActivity().getClass().getName())) {
            return;
        }

        screenWidth = newWidth;
        screenHeight = newHeight;

        // Only a ball docked at the bottom in portrait, or at the right in landscape, is moved: it
        // is made opaque and snapped again at once, then once more 100 ms later on the current
        // thread's looper.
        if (touchHandler.isDocked()) {
            touchHandler.resetAlpha();
            touchHandler.snapToEdge();
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchHandler.resetAlpha();
                    touchHandler.snapToEdge();
                }
            }, 100);
        }
    }

    // BallHost callbacks

    @Override
    public void onScrollFinished() {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

    @Override
    public void onSettled() {
        if (listener != null) {
            listener.onSettled();
        }
    }

    @Override
    public void onTap() {
        if (listener != null) {
            listener.onTap();
        }
    }

    @Override
    public void onLongPress() {
        if (listener != null) {
            listener.onLongPress();
        }
    }

    @Override
    public void onStateChanged(Context context, boolean isDragging) {
        if (listener != null) {
            listener.onStateChanged(context, isDragging);
        }
    }

    @Override
    public void onDrag(int x, int y) {
        if (listener != null) {
            listener.onDrag(x, y);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha2(alpha);
    }

    @Override
    public void setTouchLocked(boolean locked) {
        // The locked state shows as a switch of the parent view's icon; FabScroller sets it after
        // a slide-out and clears it before a snap.
        setIconSecondary(locked);
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    public interface BallListener {
        void onTap();

        void onLongPress();

        void onDrag(int x, int y);

        void onStateChanged(Context context, boolean state);

        void onAnimationEnd();

        void onSettled();
    }

    @SuppressLint("ApplySharedPref")
    void savePosition(boolean reset) {
        // The window position is saved as a fraction of the screen size, so it still fits after
        // size changes; an x of 540 on a 1080 px width stores 0.5, and a reset stores -1 in both
        // keys.
        SdkPreference.instance(this.getClass().getName()).putFloat(
                "pctX", reset ? -1 : (float) layoutParams.x / screenWidth).apply();
        SdkPreference.instance(this.getClass().getName()).putFloat(
                "pctY", reset ? -1 : (float) layoutParams.y / screenHeight).apply();
    }

    void restorePosition() {
        float pctX = SdkPreference.instance(this.getClass().getName()).getFloat("pctX", -1);
        float pctY = SdkPreference.instance(this.getClass().getName()).getFloat("pctY", -1);
        int x = (int) (screenWidth * pctX);
        int y = (int) (screenHeight * pctY);
        // Both fractions at -1 mean nothing was saved or it was reset. The default then puts the
        // ball a seventh of the free space down the left edge in portrait (a 1920 px height and a
        // 120 px ball give 257 plus 6 dp), or a seventh across the top in landscape. If only one
        // fraction is -1, its product is negative and applyPosition clamps it.
        if (pctX == -1 && pctY == -1) {
            applyPosition(OperateCenter.getInstance().getConfig().isPortrait()
                            ? 0
                            : (screenWidth - getBallSize()) / 7,
                    OperateCenter.getInstance().getConfig().isPortrait()
                            ? (screenHeight - getBallSize()) / 7 + DensityUtils.dpToPx(6.0F)
                            : 0);
        } else {
            applyPosition(x, y);
        }
    }

    void attach() {
        // The view is added only once, and only while the SDK's current activity passes the
        // validity check.
        if (!attached && AlChecker.isActivityValid(SdkProvider.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        // This snaps even when nothing was added; because moveBy ignores an unattached ball, the
        // animation then leaves the position alone.
        touchHandler.snapToEdge();
    }

    void detach(boolean dontRemoveListener) {
        if (attached) {
            // Auto-hide is cancelled before removal, so no delayed slide runs against a removed
            // view.
            touchHandler.cancelAutoHide();
            attached = false;
            // Passing true keeps the listener, so a later attach reports to the same one.
            if (!dontRemoveListener) {
                listener = null;
            }
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                // Removal failures are logged and swallowed; attached is already false at this
                // point.
                FabController.logger.e("remove scroll view failed {0}", new Object[]{e.getMessage()});
                e.printStackTrace();
            }
        }
    }

    void setListener(BallListener listener) {
        this.listener = listener;
    }

    boolean isAttached() {
        return attached;
    }

    void snapToEdge() {
        touchHandler.snapToEdge();
    }

    /**
     * While locked, TouchHandler consumes touches without dragging and turns any move past the
     * touch slop into a snap plus a state-change report.
     */
    void lockTouch(boolean lock) {
        touchHandler.setLocked(lock);
    }
}
