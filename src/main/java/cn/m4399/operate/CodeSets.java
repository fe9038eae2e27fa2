/*
 * Groups string status codes into four fixed sets and answers membership queries for a status. The
 * sets are filled once in the static initializer. The known set holds all twelve constants, and
 * the special, retry and legacy sets are subsets of it. Every retry code is also special, and no
 * legacy code is special.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

public final class CodeSets {
    public static final String CODE_0 = "0";
    public static final String CODE_126 = "126";
    public static final String CODE_136 = "136";
    public static final String CODE_160 = "160";
    public static final String CODE_222 = "222";
    public static final String CODE_77 = "77";
    public static final String CODE_54 = "54";
    public static final String CODE_55 = "55";
    public static final String CODE_39 = "39";
    public static final String CODE_161 = "161";
    public static final String CODE_162 = "162";
    public static final String CODE_163 = "163";

    // 所有已知的返回码
    private static final Set<String> KNOWN_CODES = new HashSet<>();
    /**
     * Five codes, including all three retry codes.
     */
    private static final Set<String> SPECIAL_CODES = new HashSet<>();
    private static final Set<String> RETRY_CODES = new HashSet<>();
    private static final Set<String> LEGACY_CODES = new HashSet<>();

    static {
        // A new constant must be registered here, or isKnownCode reports false for it.
        KNOWN_CODES.add(CODE_0);
        KNOWN_CODES.add(CODE_39);
        KNOWN_CODES.add(CODE_54);
        KNOWN_CODES.add(CODE_55);
        KNOWN_CODES.add(CODE_77);
        KNOWN_CODES.add(CODE_126);
        KNOWN_CODES.add(CODE_136);
        KNOWN_CODES.add(CODE_222);
        KNOWN_CODES.add(CODE_160);
        KNOWN_CODES.add(CODE_161);
        KNOWN_CODES.add(CODE_162);
        KNOWN_CODES.add(CODE_163);
        SPECIAL_CODES.add(CODE_160);
        SPECIAL_CODES.add(CODE_222);
        SPECIAL_CODES.add(CODE_161);
        SPECIAL_CODES.add(CODE_162);
        SPECIAL_CODES.add(CODE_163);
        RETRY_CODES.add(CODE_161);
        RETRY_CODES.add(CODE_162);
        RETRY_CODES.add(CODE_163);
        LEGACY_CODES.add(CODE_39);
        LEGACY_CODES.add(CODE_54);
        LEGACY_CODES.add(CODE_55);
    }

    /**
     * Exact string match. A null status returns false because null is never added.
     */
    public static boolean isKnownCode(String status) {
        return KNOWN_CODES.contains(status);
    }

    public static boolean isSpecialCode(String status) {
        return SPECIAL_CODES.contains(status);
    }

    /**
     * A retry code also passes isSpecialCode, so a check on isSpecialCode made before this one
     * already takes these codes.
     */
    public static boolean isRetryCode(String status) {
        return RETRY_CODES.contains(status);
    }

    public static boolean isLegacyCode(String status) {
        return LEGACY_CODES.contains(status);
    }
}
