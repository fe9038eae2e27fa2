/*
 * Reruns the real-name check with the attempt's stored inputs when a confirm dialog button is
 * clicked. The clicked dialog is passed as old, so on the request path it is dismissed once the
 * server responds.
 */
package cn.m4399.operate.aga.anti;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final RealNameCallback callback;

    RetryClickListener(RealNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameAuth.performRealNameCheck(callback.activity, callback.name,
                callback.idCard, callback.account, dialog, callback.listener);
    }
}
