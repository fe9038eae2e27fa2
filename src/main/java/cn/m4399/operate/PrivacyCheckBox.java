/*
 * Collects layout attributes for the privacy checkbox widget. AttrParser passes each attribute to
 * onAttribute, and only the widget id of ct_auth_privacy_checkbox is accepted. Width and height
 * are parsed as dimensions with 14 as the default. The button attribute reads the checked and
 * unchecked images through CheckableDrawableParser.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

final class PrivacyCheckBox extends AttrParser {
    int width;
    int height;
    String imgUnchecked;
    String imgChecked;

    @Override
    boolean isAttrSupported(int widget) {
        return Res.id("ct_auth_privacy_checkbox") == widget;
    }

    @Override
    void onAttribute(String attribute, String value, int widgetId) {
        if ("layout_width".equals(attribute)) {
            width = parseDimen(value, 14);
        } else if ("layout_height".equals(attribute)) {
            height = parseDimen(value, 14);
        } else if ("button".equals(attribute)) {
            final CheckableDrawableParser parser = new CheckableDrawableParser();
            // widgetId is passed as the XML resource id to parse. If parsing throws, the two
            // default names below are used.
            parser.parseStates(widgetId,
                    "ct_account_auth_privacy_uncheck",
                    "ct_account_auth_privacy_checked");
            imgUnchecked = parser.uncheckedDrawable;
            imgChecked = parser.checkedDrawable;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "PrivacyCheckBox{" +
                "width=" + width +
                ", height=" + height +
                ", imgUnchecked='" + imgUnchecked + '\'' +
                ", imgChecked='" + imgChecked + '\'' +
                '}';
    }
}
