/*
 * Turns on cutout layout for activities, dialogs and window attributes. It detects a notch by
 * briefly showing an invisible full-screen dialog and reading its root window insets once the
 * dialog is laid out. detectNotch records the answer in the static hasNotch and, when asked, sends
 * the cutout rects to the listener. A one-second fallback dismisses the dialog if the read never
 * runs. All of it must run on the main thread.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NotchScreenCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 刘海屏的适配与检测，需要 API 28 及以上。
 */
@TargetApi(28)
class NotchCompatHelper {
    /**
     * False until a detectNotch read finds insets. It keeps the last result and is shared by every
     * instance.
     */
    static boolean hasNotch;

    void supportNotchActivity(Activity activity) {
        NotchScreenCompat.supportActivity(activity);
    }

    void supportNotchDialog(Dialog dialog) {
        NotchScreenCompat.supportDialog(dialog);
    }

    void applyCutoutMode(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = getCutoutMode();
    }

    void detectNotch(Activity activity, final AlListener<List<Rect>> listener, final boolean fetchRects) {
        final AbsDialog dialog = createFullscreenDialog(activity);
        final Window window = dialog.getWindow();
        // With no window, nothing is measured and the listener is never called.
        if (window == null) {
            return;
        }

        final View decorView = window.getDecorView();
        final AtomicBoolean done = new AtomicBoolean(false);

        // 计算全屏 activity 存在显示的刘海区域信息
        decorView.post(new Runnable() {

            @Override
            public void run() {
                // The post runs after the decor view is attached, when root insets can be read. If
                // they are still null, hasNotch keeps its old value and the listener gets no
                // answer.
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets != null) {
                    hasNotch = insets.getDisplayCutout() != null;
                    if (fetchRects) {
                        fetchCutoutRects(insets.getDisplayCutout(), listener);
                    }
                }
                dialog.dismiss();
                done.set(true);
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                // done keeps the dialog from being dismissed twice; if the post ran first, it has
                // already closed the dialog.
                if (!done.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000);
    }

    private AbsDialog createFullscreenDialog(Activity activity) {
        AbsDialog dialog;
        final Window window;

        // 用于检测刘海屏的透明全屏弹窗
        dialog = new AbsDialog(activity, new AbsDialog.Builder()
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(Res.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                .layout(Res.layout("m4399_ope_support_dialog_confirm_message"))) {

            @Override
            protected void initViews() {
            }

            @Override
            protected void initData() {
            }
        };

        window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Alpha 0 keeps the probe dialog invisible. The short-edges mode lets it lay out into the
        // cutout, so its insets report the cutout.
        attrs.alpha = 0;
        attrs.layoutInDisplayCutoutMode = getCutoutMode();
        window.setAttributes(attrs);

        dialog.show();

        return dialog;
    }

    private void fetchCutoutRects(DisplayCutout cutout, AlListener<List<Rect>> listener) {
        List<Rect> rects = new ArrayList<>();
        // A null cutout yields BAD with an empty list; otherwise the listener gets OK with the
        // cutout's bounding rects.
        if (cutout != null) {
            rects = cutout.getBoundingRects();
            listener.onFinished(new AlResult<>(AlResult.OK, rects));
        } else {
            listener.onFinished(new AlResult<>(AlResult.BAD, rects));
        }
    }

    private int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
