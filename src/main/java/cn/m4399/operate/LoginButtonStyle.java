/*
 * Collects layout values for the login button from attributes that AttrParser feeds in one at a
 * time, accepting only the entry whose id matches the button resource; other attributes leave the
 * fields unchanged.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

class LoginButtonStyle extends AttrParser {
    int height;
    int marginLeft;
    int marginRight;
    int marginTop;
    String background;

    @Override
    public boolean isAttrSupported(int entry) {
        return Res.id("ct_account_login_btn") == entry;
    }

    @Override
    void onAttribute(String name, String value, int resId) {
        if ("layout_height".equals(name)) {
            // 42 is handed to parseDimen as the default height.
            height = parseDimen(value, 42);
        } else if ("background".equals(name)) {
            // The background is kept as a resource name, with the selector name given as the
            // default.
            background = getResourceName(resId, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(name)) {
            final int defMarginTop = Res.getDimen(Res.dimen("ct_margin_top_app_logo"));
            final int marginTop = parseDimen(value, defMarginTop);
            // The final top margin adds a quarter of the screen height in dp plus 48; e.g. a
            // parsed 30 on a 640dp screen gives 30 + 160 + 48 = 238.
            this.marginTop = marginTop + (screenHeightDp >> 2) + 48;
        } else if ("layout_marginLeft".equals(name)) {
            marginLeft = parseDimen(value, 20);
        } else if ("layout_marginRight".equals(name)) {
            marginRight = parseDimen(value, 20);
        }

        // Not set, using the default marginTop
        if (marginTop == 0) {
            // This runs after every attribute, so until a nonzero top margin is set the field
            // holds 84 plus a quarter of the screen height, e.g. 244 on a 640dp screen; a later
            // layout_marginTop still overwrites it.
            this.marginTop = 84 + (AttrParser.screenHeightDp >> 2);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{"
                + "height=" + height
                + ", marginTop=" + marginTop
                + ", marginLeft=" + marginLeft
                + ", marginRight=" + marginRight
                + ", background='" + background + '\''
                + '}';
    }
}
