/*
 * Detects the soft keyboard opening and closing by comparing the visible height of a window's
 * decor view on each global layout pass. A drop of more than THRESHOLD pixels from the baseline
 * counts as shown, a rise of more than THRESHOLD counts as hidden, and the height after a detected
 * change becomes the new baseline. setListener starts the watching and stop removes it, then sends
 * a final hide when the last measured difference is positive.
 */
package cn.m4399.operate;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

/**
 * 监听虚拟键盘展开和收起。
 */
public class KeyboardMonitor {
    /**
     * 可见高度变化超过该值时视为键盘展开或收起
     */
    private static final int THRESHOLD = 200;
    private final View decorView;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Baseline visible height; 0 means unknown, so the first layout pass only records it. The
     * second constructor presets it.
     */
    private int previousHeight;
    /**
     * Signed baseline-minus-current difference from the last pass that passed the check below,
     * even when it stayed within THRESHOLD and was never reported.
     */
    private int keyboardHeight;
    /**
     * Largest baseline set after a detected change; stays 0 until one happens.
     */
    private int maxHeight;
    private boolean keyboardShown;
    private KeyboardListener listener;
    public KeyboardMonitor(@NonNull final Window window, final boolean landscapeAware) {
        decorView = window.getDecorView();

        AlLog.v("[FAB-KB] keyboard monitor id %s", hashCode());
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                int current = rect.height();
                int defaultHeight = Res.screenHeight();

                // First pass: the current height becomes the baseline and nothing is reported.
                if (previousHeight == 0) {
                    previousHeight = current;
                    return;
                }

                // With penetrate true, the status bar height is subtracted when notch compat
                // applies; otherwise offset is 0.
                boolean penetrate = landscapeAware || OperateCenter.getInstance().getConfig().isPortrait();
                int offset = NotchScreenHelper.shouldCompat() && penetrate ?
                        NotchScreenHelper.getStatusBarHeight(window.getContext()) : 0;
                // Without penetrate, changes are considered only while the baseline fits within
                // the screen height; passes with an unchanged height are skipped.
                if ((penetrate || previousHeight - offset <= defaultHeight)
                        && previousHeight != current) {
                    keyboardHeight = previousHeight - current;
                    // For example, with baseline 1920 and current 1100 the difference is 820 >
                    // 200, so shown is reported with 820 and 1100 becomes the baseline. A later
                    // 1920 gives -820 here and a rise of 820 below, so hidden is reported. Changes
                    // of 200 or less leave the baseline alone, so small steps add up until one
                    // passes the threshold.
                    if (keyboardHeight > THRESHOLD) {
                        // The baseline moves even without a listener, but keyboardShown changes
                        // only when a listener is set.
                        if (listener != null) {
                            keyboardShown = true;
                            listener.onKeyboardChanged(true, keyboardHeight);
                        }
                        previousHeight = current;
                        if (maxHeight < previousHeight) {
                            maxHeight = previousHeight;
                        }
                    } else if (current - previousHeight > THRESHOLD) {
                        if (listener != null) {
                            keyboardShown = false;
                            listener.onKeyboardChanged(false, current - previousHeight);
                        }
                        previousHeight = current;
                        if (maxHeight < previousHeight) {
                            maxHeight = previousHeight;
                        }
                    }
                }
            }
        };
    }

    public KeyboardMonitor(@NonNull final Window window, final int actualScreenHeight) {
        this(window, false);
        // Presetting the baseline skips the silent first pass, so the first layout already
        // compares against the given height.
        previousHeight = actualScreenHeight;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
        // The layout listener is attached only here, so nothing is detected before a listener is
        // set.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void stop() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // keyboardHeight is negative after a detected rise, so no extra hide is sent then; a
        // positive value, even one never reported as shown, sends a hide.
        if (listener != null && keyboardHeight > 0) {
            listener.onKeyboardChanged(false, keyboardHeight);
        }
    }

    public interface KeyboardListener {
        void onKeyboardChanged(boolean shown, int keyboardHeight);
    }
}
