/*
 * Static helpers that turn text into Base64 of its UTF-8 bytes, without line wraps, or into
 * form-style URL encoding. The array form joins the parts by their string values and then encodes
 * the joined text.
 */
package cn.m4399.operate.support.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Text encodings used in request signatures and page bridges.
 */
public final class Encode {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Encode() {
    }

    /**
     * Base64 (no line wraps) of the parts joined with nothing between them; null parts give
     * "null".
     */
    public static String base64(Object[] parts) {
        StringBuilder joined = new StringBuilder();
        for (Object part : parts) {
            // StringBuilder.append(Object) uses String.valueOf, so the parts "a", 1 and true join
            // to "a1true".
            joined.append(part);
        }
        return base64(joined);
    }

    /**
     * Base64 (no line wraps) of the UTF-8 bytes of the text.
     */
    public static String base64(CharSequence text) {
        return Base64.encodeToString(text.toString().getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * UTF-8 form encoding; the text is returned as given if it cannot be encoded.
     */
    public static String urlEncode(String text) {
        try {
            // Form encoding turns spaces into + rather than %20: "a b&c" gives "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
