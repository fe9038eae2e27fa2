/*
 * Static checks that classify an AlResult carrying a PopupConfig2 by its status code, plus one
 * helper that asks the LoginManager singleton to run its bind-phone check.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.support.AlResult;

public class AccountResultChecks {
    public static void resetLoginState() {
        LoginManager.getInstance().checkBindPhone();
    }

    public static boolean isLoginSuccess(AlResult<PopupConfig2> result) {
        int code = result.code();
        return code == 100 || code == 200;
    }

    /**
     * Accepts the same codes 100 and 200 as isLoginSuccess, and also 201 and 202.
     */
    public static boolean isUserValid(AlResult<PopupConfig2> result) {
        int code = result.code();
        return code == 100
                || code == 200
                || code == 201
                || code == 202
                ;
    }

    public static boolean isCode203(AlResult<PopupConfig2> result) {
        return result.code() == 203;
    }

    /**
     * Reads data() without a null check, so a result with no data throws NullPointerException
     * here.
     */
    public static boolean hasExtraData(AlResult<PopupConfig2> result) {
        return result.data().type7Popup != null;
    }

    /**
     * True when the result failed overall, or when the code is 401, 402 or 403 even though
     * success() is true.
     */
    public static boolean isLoginFailed(AlResult<PopupConfig2> result) {
        int code = result.code();
        return !result.success()
                || code == 401
                || code == 402
                || code == 403
                ;
    }
}
