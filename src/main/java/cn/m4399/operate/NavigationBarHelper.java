/*
 * Works out whether the system navigation bar is shown and how tall it is. It combines several
 * signals: the hide-navigation UI flag on the window, the navigation bar background view, a
 * nonzero notch height, a Settings.Global key chosen by device brand, and a comparison of the real
 * display size with the usable size. hideNavigationFlag is sticky: once a check sees
 * SYSTEM_UI_FLAG_HIDE_NAVIGATION, it stays true and is never read again. Both flags are static, so
 * they are shared by every activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Device;

public class NavigationBarHelper {
    public static boolean navBarVisible = false;
    private static boolean hideNavigationFlag = false;

    public static void updateNavBarState(Activity activity) {
        if (!hideNavigationFlag) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility();
            int flags = window.getAttributes().systemUiVisibility;
            // Either the decor view's visibility or the window's layout attributes carrying the
            // flag is enough to set it.
            boolean systemUiHideFlag = ((systemUiVisibility | flags) & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
            hideNavigationFlag = systemUiHideFlag;
        }

        // Refreshed on every call, even after the hide flag has latched.
        navBarVisible = getNavigationBarHeight(activity) > 0;
    }

    /**
     * When version is true, the screen-size test is skipped. The context must be an Activity
     * because it is cast to one.
     */
    public static int getNavBarHeight(boolean version, Context activity) {
        if (version || hasNavBarByScreen(activity)) {
            // A nonzero brand setting reports height 0 even if a bar would otherwise be detected.
            if (isNavBarHidden(activity)) {
                return 0;
            }
            int height = getNavigationBarHeight((Activity) activity);

            return height;
        }

        return 0;
    }

    public static boolean hasHideNavigationFlag() {
        // Re-reads only while the flag is false, using the activity SdkProvider currently holds.
        if (!hideNavigationFlag) {
            Activity activity = SdkProvider.getInstance().getActivity();
            updateNavBarState(activity);
        }

        return hideNavigationFlag;
    }

    private static int getNavigationBarHeight(Activity activity) {
        if (hasNavigationBar(activity)) {
            int result = 0;
            // Looks up the platform's own dimension by name. If it is not found, the result stays
            // 0.
            int resourceIdHw = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceIdHw > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceIdHw);
            }

            return result;
        }
        return 0;
    }

    private static boolean hasNavigationBar(Activity activity) {
        // A nonzero notch height alone counts as having a bar, before any view is checked.
        if (NotchScreenHelper.getNotchHeight() != 0) {
            return true;
        }

        View navigation = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigation = activity.findViewById(android.R.id.navigationBarBackground);
        }

        // Without the background view, fall back to the hide-navigation flag
        if (navigation == null) {
            return hideNavigationFlag;
        }

        int visibility = navigation.getVisibility();
        // A background view that exists but is GONE or INVISIBLE means no bar.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            return false;
        }

        return true;
    }

    private static boolean isNavBarHidden(Context context) {
        int hideNav = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A missing key reads as 0. Below API 17 no setting is read, so the result is always
            // false.
            hideNav = Settings.Global.getInt(context.getContentResolver(), getNavBarSettingKey(), 0);
        }

        return hideNav != 0;
    }

    /**
     * Chooses the key by comparing Build.BRAND without case. An empty or unlisted brand uses
     * "navigationbar_is_min".
     */
    private static String getNavBarSettingKey() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }

        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        }

        return "navigationbar_is_min";
    }

    private static boolean hasNavBarByScreen(Context context) {
        // The real-size query used below is only available from API 17, so older devices report no
        // bar.
        if (Device.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Activity act = (Activity) context;
        boolean configIsPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Portrait when either the SDK config says so or the activity requested portrait. Every
        // other requested orientation is treated as landscape.
        boolean isPortrait = configIsPortrait || act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        int statusBarHeight = NotchScreenHelper.getStatusBarHeight(context);

        Point realSize = new Point();
        wm.getDefaultDisplay().getRealSize(realSize);

        // The bar is inferred when the real size exceeds the usable size plus the status bar.
        // Portrait example: real height 2340, usable 2130, status bar 80 gives 2340 > 2210, so
        // true. Landscape compares widths instead.
        return isPortrait ? realSize.y > height + statusBarHeight : realSize.x > width + statusBarHeight;
    }
}
