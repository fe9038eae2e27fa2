/*
 * Forwards an order status query result to the card pay dialog held by the interceptor, which
 * reports it and closes the dialog.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CardPayResultListener implements AlListener<Void> {
    final DisplayUrlInterceptor interceptor;

    CardPayResultListener(DisplayUrlInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        interceptor.dialog.finish(result);
    }
}
