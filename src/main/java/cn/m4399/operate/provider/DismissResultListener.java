/*
 * Completes a retry started from the network error dialog. On success it dismisses that dialog,
 * and in every case it passes the result on to the listener the retry button was created for.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class DismissResultListener implements AlListener<ConfigModel> {
    final RetryResultListener retryResult;

    DismissResultListener(RetryResultListener retryResult) {
        this.retryResult = retryResult;
    }

    @Override
    public void onFinished(AlResult<ConfigModel> result) {
        if (result.success()) {
            retryResult.dialog.dismiss();
        }

        retryResult.clickListener.listener.onFinished(result);
    }
}
