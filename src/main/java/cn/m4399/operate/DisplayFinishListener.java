/*
 * Passes a finished result on to the web dialog held by its interceptor, then destroys that
 * dialog's web view and dismisses the dialog, so the page closes as soon as a result arrives.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class DisplayFinishListener implements AlListener<Void> {
    final DisplayUrlInterceptor interceptor;

    DisplayFinishListener(DisplayUrlInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        interceptor.webDialog.onFinished(result);

        // auto-close if web page displays.
        interceptor.webDialog.webView.destruct();
        interceptor.webDialog.dismiss();
    }
}
