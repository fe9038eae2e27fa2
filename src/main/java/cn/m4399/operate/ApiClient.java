/*
 * Holds one helper that turns a field's key and value into a single string encoded through Encode.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.security.Encode;

/**
 * Encodes personal data (names, id numbers, phone numbers) before they are posted.
 */
public class ApiClient {

    /**
     * Base64 (no line wraps) of the field's key followed by its value.
     */
    public static String encodeBase64Param(String key, String value) {
        return Encode.base64(new Object[]{key, value});
    }
}
