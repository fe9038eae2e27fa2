/*
 * Joins up to three item names into one commodity label in two forms: a compact value string,
 * which the order code sends as the subject, and a spaced text for display. An empty or null
 * second or third part is skipped in both forms.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

/**
 * Commodity
 */
public class Commodity {

    private final String first;
    private String second;
    private String third;

    Commodity(String mainItem) {
        this.first = mainItem;
    }

    Commodity setSecond(String second) {
        this.second = second;
        return this;
    }

    Commodity setThird(String third) {
        this.third = third;
        return this;
    }

    public String valueText() {
        String value = first;
        if (!TextUtils.isEmpty(second)) {
            // Example: first Gold, second Gift and an empty third give Gold+Gift here and Gold +
            // Gift from displayText.
            value += "+" + second;
        }
        if (!TextUtils.isEmpty(third)) {
            value += "+" + third;
        }
        return value;
    }

    public CharSequence displayText() {
        String display = first;
        if (!TextUtils.isEmpty(second)) {
            display += " + " + second;
        }
        if (!TextUtils.isEmpty(third)) {
            display += " + " + third;
        }
        // Escape angle brackets so they are shown as text
        display = display.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        return Html.fromHtml(display);
    }

    @NonNull
    @Override
    public String toString() {
        return "Commodity{" +
                "value='" + valueText() + '\'' +
                ", text='" + displayText() + '\'' +
                '}';
    }
}
