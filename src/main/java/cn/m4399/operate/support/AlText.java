/*
 * Static text helpers: checking texts for emptiness, filling a string resource with styled
 * arguments, copying to the clipboard, formatting dates and parsing HTML.
 */
package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public final class AlText {
    /**
     * Group 1 holds the number of a positional %N$s; a plain %s has no group.
     */
    private static final Pattern STRING_ARG = Pattern.compile("%(\\d+)\\$s|%s");

    private AlText() {
    }

    /**
     * True only when every text is non-empty.
     */
    public static boolean nonEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the %s (or %1$s) placeholders of the string resource with the given texts, each
     * carrying its own styles.
     */
    @SafeVarargs
    public static CharSequence spanFormat(int fmtRes, Pair<CharSequence, CharacterStyle[]>... args) {
        String format = Res.getString(fmtRes);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = STRING_ARG.matcher(format);
        int last = 0;
        int next = 0;
        // Plain %s takes the arguments in turn, so "%s to %s" uses args 0 and then 1. A positional
        // %2$s uses args[1] and does not advance the counter. An index beyond args throws, and
        // other specifiers such as %d stay as literal text.
        while (matcher.find()) {
            builder.append(format, last, matcher.start());
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            Pair<CharSequence, CharacterStyle[]> arg = args[index];
            int start = builder.length();
            builder.append(arg.first);
            if (arg.second != null) {
                for (CharacterStyle style : arg.second) {
                    // Each style covers only the text of its own argument.
                    builder.setSpan(style, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            last = matcher.end();
        }
        // Appends the text after the last placeholder, or the whole format when there is none.
        builder.append(format, last, format.length());
        return builder;
    }

    public static void writeClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) AlContext.appContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("", text));
        }
    }

    public static String toDate(long millis, String pattern) {
        // Builds a new formatter on every call and uses the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static CharSequence htmlFormat(String html) {
        // From Android N the legacy mode flag is passed; older versions use the single-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
