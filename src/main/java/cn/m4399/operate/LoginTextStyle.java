/*
 * Reads layout attributes for a single view, the one whose id matches the resource
 * ct_account_login_text, and stores its margins, text, text size and text colour. Each attribute
 * name and value passed to onAttribute is matched by exact name. Names it does not know are
 * ignored, and fields that were never given keep 0 or null.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

final class LoginTextStyle extends AttrParser {
    LoginTextStyle() {
    }

    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    @Override
    public boolean isAttrSupported(int viewId) {
        // Only this view id is accepted; the id is looked up through Res on each call.
        return Res.id("ct_account_login_text") == viewId;
    }

    @Override
    void onAttribute(String attr, String value, int id) {
        // Names must match exactly, with no android: prefix, and any other name falls through with
        // no effect.
        if ("layout_marginLeft".equals(attr)) {
            marginLeft = parseDimen(value, 10);
        } else if ("layout_marginRight".equals(attr)) {
            marginRight = parseDimen(value, 10);
        } else if ("text".equals(attr)) {
            text = parseString(value,
                    Res.string("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(attr)) {
            textSize = parseTextSize(value, 16);
        } else if ("textColor".equals(attr)) {
            textColor = parseColor(value, 0xffffffff);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // textSize is not included in this string.
        return "$classname{" +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", text='" + text + '\'' +
                ", textColor=" + textColor +
                '}';
    }
}
