/*
 * Turns an auth page's privacy message into styled text. The item texts fill the template, then
 * the first occurrence of each item in the result gets a span. Links get a ClickableSpan that
 * finds the activity from the clicked view and calls onLinkClick; other items only get their
 * color. Subclasses supply the activity lookup and the link action.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.m4399.operate.support.Res;

/**
 * Builds the privacy text of an auth page from its PrivacyMessage: the template is filled with the
 * items in order, each item is drawn in its color and each link opens through onLinkClick.
 */
public abstract class ClickableTextBuilder {

    public abstract Activity getActivity(View view);

    protected abstract void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link);

    public SpannableStringBuilder buildText(AuthPageConfig config) {
        PrivacyMessage privacy = config.getProtocolPage();
        PrivacyMessage.PrivacyItem[] items = privacy.getItems();
        // A null item fills its slot with an empty string, so the template still gets one argument
        // per item.
        String[] params = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            params[i] = items[i] == null ? "" : items[i].getText();
        }

        // A literal text wins over the resource, and both take the items as format arguments in
        // order. For example, "Agree to %1$s and %2$s" with Terms and Privacy gives "Agree to
        // Terms and Privacy".
        String text = privacy.getText() != null
                ? String.format(privacy.getText(), (Object[]) params)
                : Res.getString(privacy.getTextRes(), (Object[]) params);

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < items.length; i++) {
            // Empty texts, including those of null items, get no span, so item below is never
            // null.
            if (TextUtils.isEmpty(params[i])) {
                continue;
            }
            // Only the first occurrence is styled, so two items with the same text both land on
            // that first place. In the example above, Terms runs from 9 to 14.
            int start = text.indexOf(params[i]);
            if (start < 0) {
                continue;
            }
            int end = start + params[i].length();
            final PrivacyMessage.PrivacyItem item = items[i];
            if (item instanceof PrivacyMessage.PrivacyLink) {
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Activity activity = getActivity(widget);
                        // A view that yields no activity ignores the click.
                        if (activity != null) {
                            onLinkClick(activity, (PrivacyMessage.PrivacyLink) item);
                        }
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // A color of 0 keeps the paint's default link color; the underline is
                        // always removed.
                        if (item.getColor() != 0) {
                            ds.setColor(item.getColor());
                        }
                        ds.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (item.getColor() != 0) {
                builder.setSpan(new ForegroundColorSpan(item.getColor()), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
