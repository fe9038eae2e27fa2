/*
 * Base for parsers that read attributes from an XML resource. parseAttributes walks every
 * attribute and passes its name, raw value and resource id to the subclass's onAttribute, which
 * can use the static helpers to turn values into colors, sizes and strings. A value that starts
 * with "@" is read as a numeric resource id and resolved through Res; other values are parsed
 * literally. Any failure is printed and the fallback is used. screenHeightDp is computed once when
 * the class loads, so Res must already be usable at that point.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.Res;

abstract class AttrParser {
    protected static int screenHeightDp = computeScreenHeightDp();

    static int parseColor(String value, int fallback) {
        int color = fallback;
        try {
            // For example, "@123" becomes resource id 123. A null value throws here, is caught,
            // and the fallback is returned.
            if (value.startsWith("@")) {
                int resId = Integer.parseInt(value.replace("@", ""));
                return Res.resource().getColor(resId);
            }

            // Accepts forms such as "#RRGGBB". Bad input throws IllegalArgumentException, which
            // leaves color at the fallback.
            color = Color.parseColor(value);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return color;
    }

    static int parseDimen(String value, int fallbackDp) {
        int result = fallbackDp;
        try {
            if (value.endsWith("dip")) {
                // A literal size keeps its dp number and truncates it with no pixel conversion, so
                // "12.5dip" gives 12.
                result = (int) Float.parseFloat(value.replace("dip", ""));
                return result;
            }

            if (value.startsWith("@")) {
                int resId = Integer.parseInt(value.replace("@", ""));
                float dimen = Res.getDimen(resId);

                // A resource dimension is read in pixels and converted before it is returned.
                return DensityUtils.pxToSp(dimen);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    static String parseString(String text, int fallback) {
        // Here the fallback is a string resource id, not a value. It is looked up only when
        // parsing throws, for example on a null text or a non-numeric id. If that lookup also
        // throws, the exception escapes.
        String result = "";

        try {
            if (text.startsWith("@")) {
                int resId = Integer.parseInt(text.replace("@", ""));
                result = Res.getString(resId);
            } else {
                result = text;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            result = Res.getString(fallback);
        }

        return result;
    }

    static int parseTextSize(String text, int fallbackDp) {
        int result = fallbackDp;
        try {
            if (text.endsWith("sp")) {
                // For example, "14sp" gives 14. A value in neither form returns the fallback
                // unchanged.
                result = (int) Float.parseFloat(text.replace("sp", ""));
                return result;
            }

            if (text.startsWith("@")) {
                int resId = Integer.parseInt(text.replace("@", ""));
                float dimen = Res.getDimen(resId);

                return DensityUtils.pxToSp(dimen);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    static int computeScreenHeightDp() {
        DisplayMetrics metrics = Res.resource().getDisplayMetrics();
        // Truncates the result, so 1920 px at density 3.0 gives 640 dp.
        return (int) (metrics.heightPixels / metrics.density);
    }

    static String getResourceName(int ident, String fallbackValue) {
        try {
            return Res.resource().getResourceEntryName(ident);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return fallbackValue;
    }

    abstract boolean isAttrSupported(int resourceId);

    abstract void onAttribute(String name, String value, int resId);

    void parseAttributes(XmlResourceParser attrs) {
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            // Gives 0 when the attribute is not a resource reference, so onAttribute must treat 0
            // as "no id".
            int resourceId = attrs.getAttributeResourceValue(i, 0);
            onAttribute(name, value, resourceId);
        }
    }
}
