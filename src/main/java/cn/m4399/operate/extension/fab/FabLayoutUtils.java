/*
 * Computes the usable screen size and the window layout parameters for the floating ball's window.
 * getScreenSize starts from the size the default display reports. It then uses the API level,
 * orientation, notch, navigation-bar state and device brand to decide whether to swap in the real
 * display size and whether to add or subtract status-bar or navigation-bar heights, on the height
 * in portrait or the width in landscape. createLayoutParams builds a non-focusable window anchored
 * at the top left, whose type depends on whether the context is an Activity and on the API level.
 * isTallScreen is the aspect-ratio test used only before P.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.NavigationBarHelper;

/**
 * Screen size and layout params for the floating ball window.
 */
public class FabLayoutUtils {
    /**
     * Get screen size.
     *
     * @param ctx The context.
     * @return (width, height).
     */
    public static Pair<Integer, Integer> getScreenSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int w = wm.getDefaultDisplay().getWidth();
        int h = wm.getDefaultDisplay().getHeight();
        // Orientation decides whether each later correction applies to the height or to the width.
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        int statusHeight = NotchScreenHelper.getStatusBarHeight(ctx);
        boolean hideNavigationFlag = NavigationBarHelper.hasHideNavigationFlag();
        String model = Build.BRAND;
        if (Device.SDK_INT >= Build.VERSION_CODES.P) {
            Point size = new Point();
            // The real size includes system decorations, so a real dimension larger than the
            // reported one plus the status bar is read as a navigation bar being present; in
            // portrait, a real height of 2340 against a reported 2160 and a status bar of 80 gives
            // 2340 > 2240, so hasNavBar is true.
            wm.getDefaultDisplay().getRealSize(size);
            boolean hasNavBar;
            if (portrait) {
                hasNavBar = size.y > h + statusHeight;
            } else {
                hasNavBar = size.x > w + statusHeight;
            }
            // For one brand, the size comparison is replaced by the helper's own visibility flag.
            if (hasNavBar && "ZTE".equals(model)) {
                hasNavBar = NavigationBarHelper.navBarVisible;
            }

            // With a notch, with a hidden navigation bar, or in the brand case where no bar was
            // found, the reported size is dropped in favour of the full real size.
            if (NotchScreenHelper.getNotchWidth() != 0 || (hasNavBar && hideNavigationFlag)
                    || (!hasNavBar && "ZTE".equals(model))) {
                h = size.y;
                w = size.x;
                // Without a notch, the status bar is taken back out of the real size, except on
                // two brands where the full real size is kept.
                if (NotchScreenHelper.getNotchWidth() == 0
                        && !"blackshark".equals(model)
                        && !"HONOR".equals(model)) {
                    if (portrait) {
                        h -= statusHeight;
                    } else {
                        w -= statusHeight;
                    }
                }
            }

            // A notched screen with a visible navigation bar loses the bar's height on the long
            // axis.
            if (NotchScreenHelper.getNotchWidth() != 0 && hasNavBar && !hideNavigationFlag) {
                if (portrait) {
                    h -= NavigationBarHelper.getNavBarHeight(true, ctx);
                } else {
                    w -= NavigationBarHelper.getNavBarHeight(true, ctx);
                }
            }
        }

        if (Device.SDK_INT < Build.VERSION_CODES.P) {
            // Before P, tall screens lose the status bar height and get back the navigation bar
            // height when navigation is hidden.
            if (isTallScreen(ctx)) {
                if (portrait) {
                    h = h - statusHeight + (hideNavigationFlag
                            ? NavigationBarHelper.getNavBarHeight(true, ctx) : 0);
                } else {
                    w = w - statusHeight + (hideNavigationFlag
                            ? NavigationBarHelper.getNavBarHeight(true, ctx) : 0);
                }
            } else {
                // On other pre-P screens, only one brand with a hidden navigation bar is adjusted,
                // by adding twice the status bar height.
                if ("ZTE".equals(model) && !NavigationBarHelper.navBarVisible) {
                    if (portrait) {
                        h = h + statusHeight * 2;
                    } else {
                        w = w + statusHeight * 2;
                    }
                }
            }
        }
        return new Pair<Integer, Integer>(w, h);
    }

    static WindowManager.LayoutParams createLayoutParams(Context ctx) {
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // The window never takes focus and lets touches outside it reach the windows behind, so
        // the screen underneath keeps its key and touch input while the ball floats on top.
        param.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Layout without limits lets the window be placed partly outside the screen; one device
        // model is excluded.
        if (!Build.MODEL.equals("LGE-AN00")) {
            param.flags = param.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && NavigationBarHelper.hasHideNavigationFlag()) {
            param.flags = param.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // non-Activity context needs a system window type
        if (!(ctx instanceof Activity)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                param.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    param.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    param.type =
                            WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                param.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                param.type =
                        2038; // application overlay
            }
        } else {
            // An Activity context gets a plain application window tied to that activity rather
            // than a system window type.
            param.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
        param.format = PixelFormat.RGBA_8888;
        // Start and top gravity make layoutParams.x and y offsets from the top-left corner, which
        // FloatingBall's position math relies on.
        param.gravity = Gravity.START | Gravity.TOP;
        param.width = WindowManager.LayoutParams.WRAP_CONTENT;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The millisecond timestamp gives each created window its own title.
        param.setTitle("GameAssistWindow:"
                + System.currentTimeMillis());

        // This runs after every other field is set, so nothing here overwrites the helper's
        // changes.
        NotchScreenHelper.applyToParams(param);
        return param;
    }

    /**
     * Compares the long side of the real display size to the short side, whatever the orientation;
     * 1080x2160 gives 2.0 and counts as tall, while 1080x1920 gives about 1.78 and does not.
     * Before Lollipop, or without a window manager, the answer is false.
     */
    private static boolean isTallScreen(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            float width, height;
            if (point.x < point.y) {
                width = point.x;
                height = point.y;
            } else {
                width = point.y;
                height = point.x;
            }
            if (height / width >= 1.97f) {
                return true;
            }
        }

        return false;
    }
}
