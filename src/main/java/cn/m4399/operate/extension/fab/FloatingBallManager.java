/*
 * Runs one floating ball on an activity. The constructor builds the ball, an ActivityWatcher, a
 * FabView and a FabPopupView. show() then attaches the ball and registers this object as both the
 * watcher's callback and the ball's listener. Ball callbacks send drag, size and animation events
 * to the popup and the FabView, keeping the popup placed at the ball's position and size.
 * setFabVisible, markPaused and markCounting share the counting, paused, pauseTime and durationMs
 * fields, which add up a duration reported as event 73. If the activity is invalid at
 * construction, menuPanel stays null and show, isShown and the isShown-guarded methods do nothing.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;

import org.json.JSONObject;

class FloatingBallManager implements FabPanel, ActivityWatcher.ActivityStateCallback,
        FloatingBall.BallListener {
    /**
     * Start of the current timing span in epoch ms. It is reset when the panel is shown or when a
     * paused span is banked.
     */
    private long pauseTime;
    private long durationMs;
    /**
     * Set by markPaused; cleared when a tracked hide adds the span to durationMs.
     */
    private boolean paused;
    private ActivityWatcher floatWindow;
    private FloatingBall menuPanel;
    private FabPopupView tipPanel;

    private FabView dragHelper;
    private SensorChecker dialog;
    /**
     * Set by markCounting. setFabVisible(false, ...) does timing work only while this is true.
     */
    private boolean counting;
    /**
     * Cleared in onStateChanged when the FabView is hovering and the state is not foregrounded,
     * and set again 500 ms later. onTap ignores taps while it is false.
     */
    private boolean canShow = true;
    private FabFactory.ShowListener clickListener;
    private int ownerHash;

    FloatingBallManager(FabFactory.FabBuilder builder) {
        Activity activity = builder.activity;
        // With an invalid activity nothing is created, so every view field stays null.
        if (!AlChecker.isActivityValid(activity)) return;

        floatWindow = new ActivityWatcher(activity);
        // builder.x selects the logo set and builder.y is stored as the shadow color.
        menuPanel = FloatingBallView.builder(activity)
                .setIcon(builder.x)
                .setShadowColor(builder.y)
                .build();
        ownerHash =  activity.hashCode();
        dragHelper = new FabView(activity);
        tipPanel = new FabPopupView(activity);
    }

    @Override
    public void show() {
        // Returns early when the ball is already attached, so a second call doesn't register or
        // attach again.
        if (null == menuPanel || isShown()) return;

        menuPanel.restorePosition();
        floatWindow.register(this);
        menuPanel.setListener(this);
        menuPanel.attach();
    }

    @Override
    public void hide() {
        // Closes any timing span first. Because timeTracke is false, an active count is reported
        // and reset rather than banked.
        setFabVisible(false, false);
        if (null != menuPanel) {
            menuPanel.detach(false);
            if (menuPanel.isAttached()) menuPanel.savePosition(false);

            onAnimationEnd();
            dragHelper.removeWindow();
            tipPanel.dismiss();

            floatWindow.unregister();
        }
        // The SensorChecker is stopped even when no ball was built, and event 130 is reported on
        // every call.
        if (null != dialog) dialog.stop();
        EventReporter.report(130);
    }

    @Override
    public boolean isShown() {
        return null != menuPanel && menuPanel.isAttached();
    }

    @Override
    public void attachPanel(FabFactory.FabConfig config, final FabFactory.HideListener listener) {
        // Panels are queued only while the ball is attached; otherwise the config and listener are
        // dropped.
        if (!isShown()) return;

        tipPanel.enqueue(config, listener);
        // Placing the popup right after queuing anchors it to the ball's current position and
        // size.
        onAnimationEnd();
    }

    @Override
    public void setPanelListener(FabFactory.FabConfig config) {
        // Same as attachPanel, but with no hide callback.
        attachPanel(config, null);
    }

    @Override
    public void dismiss() {
        tipPanel.clearAll();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (!isShown()) return;
        ((FloatingBallView) menuPanel).setShowIcon(enabled);
    }

    public void setText(String text) {
        if (!isShown()) return;
        ((FloatingBallView) menuPanel).setText(text);
    }

    @Override
    public void setItems(FabFactory.ShowListener listener) {
        // Only stored here; the listener fires from onTap.
        this.clickListener = listener;
    }

    @Override
    public void onStarted(Activity activity) { }

    @Override
    public void onStopped(Activity activity) { }

    @Override
    public void onDestroyed(Activity activity) {
        // Destroying the watched activity tears the ball down through hide, including its timing
        // report.
        hide();
    }

    /**
     * visible=true starts a span by stamping pauseTime. visible=false does nothing unless counting
     * is set. With timeTracke and paused both set, the elapsed span is added to durationMs and a
     * new span starts, and counting stays on. Otherwise durationMs + (now - pauseTime) is reported
     * as event 73's duration. Event 72 is also reported when the span is not paused and nothing
     * was banked before, and counting stops. Example: 4000 ms banked, pauseTime 10000 and now
     * 13000 report "7000".
     */
    @Override
    public void setFabVisible(boolean visible, boolean timeTracke) {
        if (visible) {
            pauseTime = System.currentTimeMillis();
        } else {
            if (counting) {
                long now = System.currentTimeMillis();
                if (timeTracke && this.paused) {
                    durationMs += now - pauseTime;
                    pauseTime = System.currentTimeMillis();
                    paused = false;
                } else {
                    JSONObject ext = new JSONObject();
                    try {
                        ext.put("duration",
                                String.valueOf(durationMs + now - pauseTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    EventReporter.reportWithExtra(73, ext.toString());
                    if (!paused && durationMs <= 0) {
                        EventReporter.report(72);
                    }
                    durationMs = 0;
                    counting = false;
                }
            }
        }
    }

    /**
     * Marks the current span so the next tracked hide banks it instead of reporting it.
     */
    public void markPaused() {
        paused = true;
    }



    @Override
    public void onDrag(int dx, int dy) {
        // Dragging closes the popup and shows the FabView, which checks the drag offset against
        // its close area.
        tipPanel.dismiss();
        dragHelper.show();
        dragHelper.checkCloseArea(dx, dy);
    }

    @Override
    public void onSizeChanged(int w, int h) {
        tipPanel.onSizeChanged(w, h);
        menuPanel.onSizeChanged(w, h);
        dragHelper.updatePosition(w, h);
    }

    @Override
    public void onTap() {
        // Taps are ignored when there is no listener or during the 500 ms block set by
        // onStateChanged. A tap starts a timing span before the listener runs.
        if (clickListener != null && canShow) {
            setFabVisible(true, false);
            clickListener.onShow();
        }

    }

    @Override
    public void onLongPress() { }

    @Override
    public void onStateChanged(Context context, boolean foregrounded) {
        // The FabView is hidden on every state change; isHovering is read after that hide. A
        // hovering helper with a non-foreground state blocks taps and requests the hide setting.
        dragHelper.hide();

        if (dragHelper.isHovering() && !foregrounded) {
            canShow = false;
            FabHideDialog.requestHideSetting(context);
        }
        EventReporter.report(1);

        // Each call schedules its own reset on the main thread, whichever branch ran.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                canShow = true;
            }
        }, 500);
    }

    @Override
    public void onAnimationEnd() {
        // The popup is anchored at the ball's x, y and ball size.
        int x = menuPanel.getPosX(), y = menuPanel.getPosY();
        int sz = ((FloatingBallView) menuPanel).getBallSize();
        tipPanel.placeWindow(x, y, sz);
    }

    @Override
    public void onSettled() {
        // Dragging is ended through the shared controller before the position is saved.
        SdkProvider.getInstance().getFabController().setDragging(false);
        menuPanel.savePosition(false);
    }

    int getOwnerHash() {
        return ownerHash;
    }

    /**
     * Returns the ball's getPosX and getPosY unchanged, with no half-size offset added.
     */
    Pair<Integer, Integer> getBallCenter() {
        return new Pair<>(menuPanel.getPosX(), menuPanel.getPosY());
    }

    /**
     * moved=true saves the position before the detach. The ball and popup are set to GONE and the
     * FabView is hidden, each behind its own null check.
     */
    void hideBall(boolean moved) {
        if (null != menuPanel) {
            menuPanel.setVisibility(View.GONE);
            if (moved) {
                menuPanel.savePosition(true);
            }
            menuPanel.detach(true);
        }
        if (null != tipPanel) {
            tipPanel.setVisibility(View.GONE);
        }

        if (null != dragHelper) dragHelper.hide();
    }

    /**
     * Reverses hideBall. It also snaps the ball to an edge after attaching and stops the
     * SensorChecker.
     */
    void showBall() {
        if (null != menuPanel) {
            menuPanel.setVisibility(View.VISIBLE);
            menuPanel.attach();
            menuPanel.snapToEdge();
            if (null != dialog) dialog.stop();
        }
        if (null != tipPanel) {
            tipPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables timing in setFabVisible(false, ...); until this is called, hides report nothing.
     */
    void markCounting() {
        counting = true;
    }

    boolean isBallVisible() {
        return isShown() && ((View) menuPanel).getVisibility() == View.VISIBLE;
    }

    /**
     * True only when the FabView is hovering and the ball is GONE.
     */
    boolean isHidden() {
        return dragHelper != null && dragHelper.isHovering() &&
                ((View) menuPanel).getVisibility() == View.GONE;
    }

    /**
     * Saves the position, hides without a second save, restores the saved position and shows
     * again. The ball is re-attached at that spot and snapped to an edge.
     */
    void restore() {
        if (null != menuPanel) {
            menuPanel.savePosition(true);
            hideBall(false);
            menuPanel.restorePosition();
            showBall();
        }
    }

    void lockBallTouch(boolean lock) {
        if (null != menuPanel) menuPanel.lockTouch(lock);
    }

    /**
     * This and isTipShowing read static settings from FabHideDialog, not this manager's state.
     */
    boolean isBusy() {
        return FabHideDialog.isHideOnStartGame();
    }

    boolean isTipShowing() {
        return FabHideDialog.isSensorSet();
    }
    /**
     * Only ACTION_DOWN is handled. The raw touch point is tested against a box around the ball
     * position: x from ballX - size/4 to ballX + size + size/2, and y from ballY - size/3 to ballY
     * + size + (size/2)/3. Example: size 156 at (0, 300) gives x in (-39, 234) and y in (248,
     * 482). A hit calls the controller's onShow.
     */
    void handleClick(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int clickX = (int) event.getRawX();
            int clickY = (int) event.getRawY();

            Pair<Integer, Integer> pair = getBallCenter();
            Integer ballX = pair.first;
            Integer ballY = pair.second;
            ballX = ballX == null ? 0 : ballX;
            ballY = ballY == null ? 0 : ballY;
            // A position of (0, 0), including null parts, counts as not yet placed and is ignored.
            if (ballX == 0 && ballY == 0) return;
            int ballSize = ((FloatingBallView) menuPanel).getBallSize();
            AlLog.i("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY, ballSize);
            int exceedPx = ballSize / 2;
            String model = Device.Model;
            AlLog.e("operate:-- %s", model);
            // Listed models get a different hit area when notch compat is off
            if (!OperateCenter.getInstance().getConfig().compatNotch()) {
                if (model.equals("SM-G9730") || model.equals("ANE-TL00")
                        || model.equals("V2199A") || model.contains("YAL-AL")
                        || model.equals("V2196A") || model.equals("24129PN74C")) {
                    // exceedPx becomes |ballX|, which widens the x range by that amount and the y
                    // range by a third of it. ballY is made non-negative.
                    exceedPx = Math.abs(ballX);
                    ballY = Math.abs(ballY);
                }
            }
            AlLog.i("assist click x: %s, y: %s", clickX, clickY);
            if (clickX > ballX - ballSize / 4 && clickX < ballX + ballSize + exceedPx
                    && clickY > ballY - ballSize / 3 && clickY < ballY + ballSize + exceedPx / 3) {
                SdkProvider.getInstance().getFabController().onShow();
            }
        }
    }

    /**
     * Saves the setting, creates the SensorChecker once, then stops or starts it depending on
     * hideWhenGame.
     */
    void notifyHideState(boolean hideWhenGame, String autoHideTip, String manualShowTip) {
        FabHideDialog.saveHideSettings(hideWhenGame);
        if (null == dialog) {
            dialog = new SensorChecker();
            // The host is set only when the checker is created. A checker first created with
            // hideWhenGame true gets no host on later calls.
            if (!hideWhenGame) {
                dialog.setHost(SdkProvider.getInstance().getActivity());
            }
        }
        if (hideWhenGame) {
            dialog.stop();
            ActivityExt.toast(autoHideTip);
        } else {
            dialog.start();
            // When SensorChecker is unsupported, the manual-show tip is shown instead of the
            // auto-hide tip.
            ActivityExt.toast(SensorChecker.isSupported() ? autoHideTip : manualShowTip);
        }
    }

}
