/*
 * A null check and one regular expression decide whether a text is an activation code.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

import java.util.regex.Pattern;

/**
 * Tells whether a text looks like an activation code (CD key).
 */
public class CdkUtils {
    /**
     * Letters and digits only, 6 to 32 of them; no spaces or line breaks around.
     */
    private static final Pattern CDK = Pattern.compile("[A-Za-z0-9]{6,32}");

    public static boolean isCdk(@Nullable String text) {
        // matches() needs the whole text to fit: "ABC123" passes, while " ABC123" and the
        // five-character "ABC12" do not.
        return text != null && CDK.matcher(text).matches();
    }
}
