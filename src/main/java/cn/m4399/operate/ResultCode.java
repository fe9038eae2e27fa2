/*
 * Integer constants for results, states and errors. RESULT_OK and RESULT_OK_ALT share the value 0,
 * so one switch cannot list both as separate cases.
 */
package cn.m4399.operate;

public class ResultCode {
    public static final int RESULT_OK = 0;

    public static final int RESULT_OK_ALT = 0;

    static final int STATE_PROCESSING = 1;
    static final int STATE_FAILED = 2;
    public static final int STATE_PENDING = 3;
    static final int STATE_TIMEOUT = 4;
    static final int STATE_CANCELLED = 5;
    public static final int STATE_UNKNOWN = 6;

    public static final int ERROR_SESSION_INVALID = 100001;
    public static final int ERROR_LOGIN_REQUIRED = 100002;

    public static final int ERROR_NETWORK = -10008;
    public static final int ERROR_CAPTCHA_REQUIRED = 80103;

    public static final int ERROR_CAPTCHA_FAILED = 80104;

    public static final int ERROR_ACCOUNT_INVALID = 80101;

    public static final int ERROR_ORDER_INVALID = 80200;
    public static final int ERROR_ORDER_EXPIRED = 80201;
}
