/*
 * Converts sizes between pixels and dp or sp using the display metrics from Res.resource().
 */
package cn.m4399.operate;

import android.util.TypedValue;

import cn.m4399.operate.support.Res;

public class DensityUtils {

    public static int pxToDp(float pxValue) {
        final float scale = Res.resource().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest; for example 10px at
        // density 3 gives 3.33 + 0.5 = 3.83, cast to 3.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(float dpValue) {
        final float scale = Res.resource().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToSp(float pxValue) {
        // The sp conversions use scaledDensity, so they also follow the user's font-size setting.
        final float fontScale = Res.resource().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }


    public static int spToPx(float spValue) {
        final float fontScale = Res.resource().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    static int dipToPxInt(int dip) {
        // Unlike dpToPx this has no 0.5 step, so fractions are truncated; 1dp at density 1.5 gives
        // 1 here but 2 from dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, Res.resource().getDisplayMetrics());
    }

    static int spToPxInt(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, Res.resource().getDisplayMetrics());
    }
}
