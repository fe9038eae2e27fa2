/*
 * Keeps process-wide notch state and uses it to push portrait content below the status bar.
 * detectNotchAndSave measures the first cutout rectangle of the current activity and stores its
 * width, height and centering in static fields. The apply methods later read those fields together
 * with shouldCompat, which allows compat when it is forced on a notched device, or when the helper
 * exists and the config enables it. Because the fields start at 0, applyNotchPort and
 * applyNotchDialog skip margins until a notch has been measured, unless compat is forced.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.NotchScreenCompat;

import java.util.List;

/**
 * Tool for resizing contents for the notch screen.
 */
public class NotchScreenHelper {

    /**
     * Built once when the class loads; null below Android 9 (API 28).
     */
    private static final NotchCompatHelper notchHelper = createHelper();
    // The width & height of the notch area, ensure over 0 only when the notch has shown.
    private static int notchWidth = 0;
    private static int notchHeight = 0;
    // 状态栏高度，避免重复获取
    private static int statusBarHeight = 0;
    /**
     * Set through setForceCompat. On a device with a notch it turns compat on regardless of the
     * config and of a measured notch width.
     */
    private static boolean forceCompat = false;
    /**
     * True when the notch leaves equal gaps on both sides, measured along the axis that
     * detectNotchAndSave picks from the orientation.
     */
    private static boolean notchCentered = false;

    public static int getNotchWidth() {
        return notchWidth;
    }

    public static boolean isNotchCompatAvailable() {
        return NotchCompatHelper.hasNotch;
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    /**
     * Whether the notch is in the center of the screen edge.
     *
     * @return true if the notch is centered
     */
    public static boolean isNotchCentered() {
        return notchCentered;
    }

    /**
     * Apply compat for notch
     *
     * @param act The activity in, if the status bar is not populated.
     */
    public static void applyToActivity(Activity act) {
        if (shouldCompat()) {
            notchHelper.supportNotchActivity(act);
        }
    }

    /**
     * Apply compat for notch
     *
     * @param dlg The dialog in, if the status bar is not populated.
     */
    public static void applyToDialog(Dialog dlg) {
        if (shouldCompat()) {
            notchHelper.supportNotchDialog(dlg);
        }
    }

    /**
     * Apply compat for notch
     *
     * @param lp Parameter for a window.
     */
    public static void applyToParams(WindowManager.LayoutParams lp) {
        if (shouldCompat()) {
            notchHelper.applyCutoutMode(lp);
        }
    }

    /**
     * If it is true, if don't care the notch has showing, the content will
     * put in the accessible area when compat is enable.
     *
     * @param force If true and compat eanble, contents on the notch will be adjusted.
     */
    public static void setForceCompat(boolean force) {
        forceCompat = force;
    }

    /**
     * @return NotchCompatHelper, or null below Android 9.0
     */
    private static NotchCompatHelper createHelper() {
        NotchCompatHelper impl = null;
        // 9.0以上才有可能适配刘海屏
        if (isSupportedSdk()) {
            impl = new NotchCompatHelper();
        }
        return impl;
    }

    /**
     * @return whether notch compat is enabled in the config
     */
    private static boolean isNotchCompatEnabled() {
        if (OperateCenter.getInstance().getConfig() != null) {
            return OperateCenter.getInstance().getConfig().compatNotch();
        }
        return false;
    }

    public static void applyNotchPort(Activity activity) {
        if (NotchScreenCompat.isPort(activity)) {
            applyNotchMargins(activity.getWindow());
        }
    }

    public static void applyNotchDialog(Dialog dialog) {
        if (NotchScreenCompat.isPort(dialog.getOwnerActivity())) {
            applyNotchMargins(dialog.getWindow());
        }
    }

    private static void applyNotchMargins(Window window) {
        // Runs when compat is forced on a notched device, or when compat is allowed and
        // detectNotchAndSave has stored a nonzero notch width.
        if ((forceCompat && NotchCompatHelper.hasNotch)
                || (shouldCompat() && notchWidth != 0)) {
            View content = window.findViewById(android.R.id.content);
            View navBar = content.findViewById(Res.id("m4399_navigation_bar"));
            // A navigation bar, when the layout has one, is the only view shifted. Otherwise the
            // web view parent and the error stub are each shifted if present.
            if (navBar != null) {
                applyViewMargin(navBar, window);
            } else {
                View webViewParent = content.findViewById(Res.id("m4399_webview_parent"));
                View stubErrorView = content.findViewById(Res.id("m4399_webview_stub_error_view"));
                if (webViewParent != null) {
                    applyViewMargin(webViewParent, window);
                }
                if (stubErrorView != null) {
                    applyViewMargin(stubErrorView, window);
                }
            }
        }
    }

    private static void applyViewMargin(View viewParent, Window window) {

        // Only these three layout param types are handled; any other type leaves the view
        // untouched.
        if (viewParent.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewParent.getLayoutParams();
            // 只影响竖屏
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            viewParent.setLayoutParams(params);
        } else if (viewParent.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewParent.getLayoutParams();
            // The frame case grows the view instead of moving it. If dpToPx(56) gives 168 and the
            // status bar is 72 px, the height becomes 240 px, and the 72 px top padding keeps the
            // 56 dp content below the bar.
            params.height = DensityUtils.dpToPx(56) + getStatusBarHeight(window.getContext());
            viewParent.setLayoutParams(params);
            viewParent.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (viewParent.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewParent.getLayoutParams();
            // 只影响竖屏
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            viewParent.setLayoutParams(params);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // Zero means not fetched yet, so the first call reads the system dimen and later calls
        // reuse it for every context. A stored 0 triggers a fresh read on each call.
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    public static boolean shouldCompat() {
        return (forceCompat && NotchCompatHelper.hasNotch) || (notchHelper != null && isNotchCompatEnabled());
    }

    private boolean hasCutoutMode(Window window) {
        // The window's cutout mode is read only on API 35 and later. On older versions this
        // reports false, so the automatic enabling in detectNotchAndSave never fires there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int mode = window.getAttributes().layoutInDisplayCutoutMode;
            return mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES ||
                    mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS ||
                    mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        return false;
    }

    private void detectNotch(Activity activity, AlListener<List<Rect>> callback) {
        if (notchHelper != null) {
            notchHelper.detectNotch(activity, callback, true);
        } else {
            // Without a helper the callback still fires, with a failed result, so callers need no
            // null check of their own.
            callback.onFinished(new AlResult<List<Rect>>(AlResult.BAD));
        }
    }

    private void applyCompat(Activity activity) {
        // 适配刘海屏
        if (notchHelper != null) {
            // With no callback and false as the last argument, nothing reports rectangles back
            // here, and the static notch fields stay unchanged.
            notchHelper.detectNotch(activity, null, false);
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isSupportedSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public void detectNotchAndSave() {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (AlChecker.isActivityValid(activity)) {
            // Enable notch compat when has cutout mode set.
            if (OperateCenter.getInstance().getConfig() != null && !isNotchCompatEnabled()
                    && hasCutoutMode(activity.getWindow())) {
                OperateCenter.getInstance().getConfig().setCompatNotch(true);
            }

            if (isNotchCompatEnabled()) {
                detectNotch(activity, new AlListener<List<Rect>>() {
                    @Override
                    public void onFinished(AlResult<List<Rect>> result) {
                        if (result.success() && result.data().size() > 0) {
                            // Only the first rectangle is used. In portrait, a rect with left 440
                            // and right 640 on a 1080 px wide screen gives width 200 and gaps of
                            // 440 on each side, so the notch is centered.
                            final int notchLeft = result.data().get(0).left;
                            final int notchRight = result.data().get(0).right;
                            final int notchBottom = result.data().get(0).bottom;
                            final int notchTop = result.data().get(0).top;
                            final int width = notchRight - notchLeft;
                            final int height = notchBottom - notchTop;
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                // 竖屏
                                notchWidth = width;
                                notchHeight = height;
                                notchCentered = notchLeft == Res.screenWidth() - notchRight;
                            } else {
                                // 横屏
                                notchWidth = height;
                                notchHeight = width;
                                notchCentered = notchTop == Res.screenHeight() - notchBottom;
                            }
                        }
                    }
                });
            } else {
                applyCompat(activity);
            }
            // 根据最新的 Activity 更新导航栏状态
            NavigationBarHelper.updateNavBarState(activity);
        }
    }
}
