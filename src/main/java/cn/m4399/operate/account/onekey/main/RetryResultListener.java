/*
 * Receives the selected client's requestLogin result. A success goes straight to the original
 * callback, and any other code lets RetryingLoginImplCallback try the next p3rd or report the
 * failure.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ResultCallback3;

class RetryResultListener implements ResultCallback3 {

    private final RetryingLoginImplCallback retrying;

    RetryResultListener(RetryingLoginImplCallback retrying) {
        this.retrying = retrying;
    }

    @Override
    public void onResult(long code, String message) {
        if (code == 0L) {
            retrying.callback.onResult(code, message);
            return;
        }

        retrying.retryOrNotify(code, message);
    }
}
