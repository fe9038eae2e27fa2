/*
 * Holds the text size, text color and top margin for the view whose id is
 * ct_account_insensitive_phone, filled from the attributes that AttrParser passes to onAttribute.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

final class InsensitivePhoneStyle extends AttrParser {
    int textSize;
    int textColor;
    /**
     * A quarter of the parent's screenHeightDp, computed once at construction, e.g. 800 gives 200.
     */
    final int marginTop = screenHeightDp >> 2;

    @Override
    public boolean isAttrSupported(int id) {
        return Res.id("ct_account_insensitive_phone") == id;
    }

    @Override
    void onAttribute(String name, String value, int widthOrHeight) {
        // Attributes other than textSize and textColor are ignored.
        if ("textSize".equals(name)) {
            textSize = parseTextSize(value, 20);
        } else if ("textColor".equals(name)) {
            textColor = parseColor(value, Color.BLACK);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{"
                + "textSize=" + textSize
                + ", textColor=" + textColor
                + ", marginTop=" + marginTop
                + '}';
    }
}
