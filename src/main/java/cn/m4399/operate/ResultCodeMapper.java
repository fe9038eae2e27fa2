/*
 * Maps a status code: the session code becomes 0, the timeout code becomes 80200, 0 becomes the
 * given replacement, and any other code is returned unchanged; e.g. normalizeCode(0, 5) returns 5.
 */
package cn.m4399.operate;

class ResultCodeMapper {
    static final int CODE_INVALID_SESSION = 103000;
    static final int CODE_TIMEOUT_REPLACE = 200020;

    static int normalizeCode(int statusCode, int replacement) {
        int code = statusCode;
        if (statusCode == CODE_INVALID_SESSION) {
            code = 0;
        } else if (statusCode == CODE_TIMEOUT_REPLACE) {
            code = 80200;
        } else if (statusCode == 0) {
            code = replacement;
        }
        return code;
    }
}
