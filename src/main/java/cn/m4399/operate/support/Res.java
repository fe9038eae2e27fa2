/*
 * Every lookup goes through identifier, which asks the host's Resources for a name and type in the
 * host package. The typed getters then read the value for the returned id. The screen size comes
 * from activityMetrics, once displayMetrics(Activity) has set it, and otherwise from the
 * application's own metrics.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Resources of the host app, looked up by name in the app's own package, so the SDK needs no R
 * class. Every call reads the application context held by AlContext, so it works as soon as
 * AlContext.Options has been built with a context, static initialisers included.
 */
public final class Res {
    /**
     * Metrics of the last activity given to displayMetrics(Activity); until then the
     * application's own metrics are used.
     */
    private static DisplayMetrics activityMetrics;

    private Res() {
    }

    public static Resources resource() {
        return AlContext.appContext().getResources();
    }

    /**
     * Returns 0 when the app has no resource of that name and type.
     */
    private static int identifier(String name, String type) {
        // An id of 0 passed on to a getter such as getString makes Resources throw
        // NotFoundException.
        return resource().getIdentifier(name, type, AlContext.appContext().getPackageName());
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    /**
     * Style names keep their dots, e.g. "m4399.Theme.Dialog.Base".
     */
    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int array(String name) {
        return identifier(name, "array");
    }

    public static String getString(int resId) {
        return resource().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return resource().getString(resId, formatArgs);
    }

    public static int getColor(int resId) {
        // Uses the single-argument call, which does not apply a theme.
        return resource().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return resource().getDrawable(resId);
    }

    /**
     * The dimension in whole pixels.
     */
    public static int getDimen(int resId) {
        // getDimensionPixelSize rounds to an integer, and a non-zero size gives at least 1 pixel.
        return resource().getDimensionPixelSize(resId);
    }

    public static ColorStateList getColorStateList(int resId) {
        return resource().getColorStateList(resId);
    }

    public static int screenWidth() {
        return displayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return displayMetrics().heightPixels;
    }

    /**
     * Takes the metrics of the activity's display; screenWidth and screenHeight follow them until
     * another activity is given.
     */
    public static void displayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // A new DisplayMetrics object is made on every call, so a caller that kept the old object
        // sees it unchanged.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        activityMetrics = metrics;
    }

    public static DisplayMetrics displayMetrics() {
        // Until an activity has been given, this falls back to the application's metrics.
        return activityMetrics != null ? activityMetrics : resource().getDisplayMetrics();
    }
}
