/*
 * Collects the style and text of the one-click login privacy line. Layout attributes arrive
 * through onAttribute for the one supported view id. setPrivacy fills the formatted text, the item
 * colors and the link list from a PrivacyMessage. The getters then serve the view, falling back to
 * the tag color for any color no item set.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PrivacyAttr extends AttrParser {
    // Marks a color that was never set
    private final static int DEFAULT_COLOR_RES = android.R.color.transparent;

    String text;
    int textColor;
    int textSize;

    /**
     * tagColor stays 0 until a "tag" attribute is parsed.
     */
    private int opColor = DEFAULT_COLOR_RES, tagColor, apColor = DEFAULT_COLOR_RES;

    private final List<PrivacyMessage.PrivacyLink> privacyPairs = new ArrayList<>();

    @Override
    boolean isAttrSupported(int id) {
        return Res.id("ct_auth_privacy_text") == id;
    }

    @Override
    void onAttribute(String key, String value, int type) {
        if ("textColor".equals(key)) {
            // Each key passes its own fallback to the parser: 0x66000000 for the text color, 12
            // for the size and 0xff0090ff for the tag color. Other keys are ignored.
            textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(key)) {
            textSize = parseTextSize(value, 12);
        } else if ("tag".equals(key)) {
            tagColor = parseColor(value, 0xff0090ff);
        }
    }

    public void setPrivacy(PrivacyMessage privacy) {
        String[] params;

        PrivacyMessage.PrivacyItem[] items = privacy.getItems();
        params = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            PrivacyMessage.PrivacyItem pi = items[i];

            // OperatorPrivacyItem extends PrivacyLink, so it must be tested first to keep operator
            // items out of the link list.
            boolean isOperator = pi instanceof PrivacyMessage.OperatorPrivacyItem;
            if (isOperator) {
                params[i] = "$$运营商条款$$";
            } else {
                params[i] = pi.getText();
            }

            // A later item of the same kind overwrites an earlier color, and plain PrivacyItems
            // set no color. For items [text, link, operator], the format arguments are the text,
            // the link name and the operator placeholder, and only the link is listed.
            if (isOperator) {
                opColor = pi.getColor();
            } else if (pi instanceof PrivacyMessage.PrivacyLink) {
                apColor = pi.getColor();
                privacyPairs.add((PrivacyMessage.PrivacyLink) pi);
            }
        }

        // A literal template takes priority over the resource id.
        if (privacy.getText() != null) {
            text = String.format(privacy.getText(), (Object[]) params);
        } else {
            text = Res.getString(privacy.getTextRes(), (Object[]) params);
        }
    }

    int getOpColor() {
        if (opColor == DEFAULT_COLOR_RES)
            return tagColor;
        else
            return opColor;
    }

    int getApColor() {
        if (apColor == DEFAULT_COLOR_RES)
            return tagColor;
        else
            return apColor;
    }

    /**
     * Indexes count link entries only, in item order; an out-of-range index gives "".
     */
    String getPairText(int index) {
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getText();
        }

        return "";
    }

    String getPairUrl(int index) {
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getUrl();
        }

        return "";
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }
}
