/*
 * Turns touch events on the floating ball into moves, taps, long presses and edge snaps for a
 * BallHost, and computes the dock side and progress the host draws. A GestureDetector sees each
 * event first and raises the tap and long-press callbacks. Raw-coordinate deltas drive dragging
 * once the finger passes the touch slop, and lifting the finger snaps the ball to an edge through
 * FabScroller. FabScroller reports the end of each snap back here, and only the snap that follows
 * a release becomes onSettled. When locked, touches never drag the ball.
 */
package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;

/**
 * Single-responsibility touch handler for {@link FloatingBall}.
 * Handles tap, drag, dock-edge detection, and long-press.
 */
class TouchHandler implements FabScroller.ScrollEndListener {
    private final BallHost host;
    private final FabScroller edgeScroller;
    private final GestureDetector gestureDetector;

    // Dock state: 1=left, 2=right, 3=top, 4=bottom
    int dockState = 1;
    /**
     * Dock progress set by computeDock and read by FloatingBall after each move; fraction is
     * roughly how far the ball is pushed past an edge, measured in ball radii.
     */
    int offset;
    float fraction;

    private int lastRawX, lastRawY;
    /**
     * Raw screen coordinates at the press, used to measure distance against the touch slop;
     * lastRawX/lastRawY hold the previous event for per-move deltas.
     */
    int downX, downY;
    private static int touchSlop;
    private boolean locked, released, tapped;
    /**
     * Selects the angle ranges used in computeDock: 0 and 1 each get their own values, and any
     * other value gets a third set.
     */
    private final int side;

    TouchHandler(BallHost host, int side) {
        this.side = side;
        this.host = host;
        this.edgeScroller = new FabScroller(host, this);
        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();

        gestureDetector = new GestureDetector(host.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                host.onTap();
                // Recorded so that handleTouch ignores the rest of this gesture's events until the
                // next press; a tap therefore triggers no snap.
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                host.onLongPress();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    private boolean isOutOfBounds() {
        int x = host.getPosX();
        int y = host.getPosY();
        int halfSize = host.getBallSize() / 2;
        // Out of bounds means more than half a ball beyond any screen edge; drags stop moving the
        // ball then.
        return x < -halfSize || x > host.getScreenWidth() + halfSize
                || y < -halfSize || y > host.getScreenHeight() + halfSize;
    }

    @Override
    public void onScrollEnd() {
        // Only a snap started by lifting the finger reports onSettled, and only when the assist
        // switch in the SDK config is on; the flag is then cleared so later snaps from size
        // changes or locked touches stay silent.
        if (released) {
            if (SdkProvider.getInstance().getConfig().assist.switched) {
                host.onSettled();
            }
            released = false;
        }
    }

    void cancelAutoHide() {
        edgeScroller.cancelHide();
    }

    boolean isDocked() {
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Docked means at the bottom in portrait or at the right in landscape.
        return portrait ? dockState == 4 : dockState == 2;
    }

    void snapToEdge() {
        edgeScroller.snapToNearestEdge();
    }

    void resetAlpha() {
        host.setAlpha(255);
    }

    void computeDock(int x, int y) {
        int ballSize = host.getBallSize();
        float radius = ballSize >> 1;

        offset = 0;
        fraction = 0;

        // The branches are checked in order, so a ball past both the top and the left counts as
        // top; with side 0 and a radius of 60, a y of -30 gives an offset of -90 and a fraction of
        // 0.5.
        if (y <= 0) {
            dockState = 3;
            float maxRadians = side == 0 ? 180F : 120F;
            offset = (int) (y * maxRadians / radius);
            fraction = Math.abs(offset / maxRadians);
        } else if (y >= host.getScreenHeight() - ballSize) {
            dockState = 4;
            fraction = (float) (y - host.getScreenHeight() + ballSize) / radius;
            offset = (y - 2 > host.getScreenHeight() - ballSize) ? 60 : 0;
        } else if (x <= 0 && y < host.getScreenHeight() * 5 / 6) {
            dockState = 1;
            float maxRadians;
            if (side == 0) {
                maxRadians = 90F;
            } else if (side == 1) {
                maxRadians = -30F;
            } else {
                maxRadians = 30F;
            }
            offset = (int) (-x * maxRadians / radius);
            fraction = Math.abs(offset / maxRadians);
        } else if (x >= host.getScreenWidth() - ballSize) {
            dockState = 2;
            float maxRadians;
            if (side == 0) {
                maxRadians = 90F;
            } else if (x - 2 > host.getScreenWidth() - ballSize) {
                maxRadians = 110F;
            } else {
                maxRadians = 90F;
            }
            offset = (int) (-maxRadians * (x - host.getScreenWidth() - ballSize) / radius);
            fraction = (float) (x - host.getScreenWidth() + ballSize) / radius;
        }
    }

    boolean handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new press stops any snap or slide along with the pending auto-hide, and restores
            // the normal look and full opacity.
            edgeScroller.cancelScroll();
            host.setTouchLocked(false);

            lastRawX = (int) event.getRawX();
            downX = lastRawX;
            lastRawY = (int) event.getRawY();
            downY = lastRawY;

            tapped = false;
            host.setAlpha(255);
        }

        gestureDetector.onTouchEvent(event);

        if (tapped) {
            return true;
        }

        // A locked ball consumes every event; each event farther than the slop from the press
        // snaps it again and reports a state change.
        if (locked) {
            if (Math.max(Math.abs(event.getRawX() - downX), Math.abs(event.getRawY() - downY))
                    > touchSlop) {
                snapToEdge();
                host.onStateChanged(host.getContext(), true);
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int curX = (int) event.getRawX();
            int curY = (int) event.getRawY();
            // lastRawX/lastRawY advance on every move, even within the slop, so the first move
            // past the slop shifts the ball only by that step rather than by the whole distance
            // from the press.
            int deltaX = curX - lastRawX;
            int deltaY = curY - lastRawY;
            lastRawX = curX;
            lastRawY = curY;

            if (Math.max(Math.abs(curX - downX), Math.abs(curY - downY)) > touchSlop
                    && !isOutOfBounds()) {
                host.moveBy(deltaX, deltaY);
                int x = host.getPosX();
                int y = host.getPosY();
                host.onDrag(x, y);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Marks the coming snap as the result of a release, so its end reports onSettled.
            released = true;
            host.onStateChanged(host.getContext(), false);
            snapToEdge();
        }

        // Each event is consumed, including the press, so the ball keeps receiving the rest of
        // every gesture.
        return true;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }
}
