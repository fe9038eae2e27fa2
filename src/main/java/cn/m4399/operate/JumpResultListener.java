/*
 * Handles a Void result for ButtonClickListener. On success, or when the dialog has no listener,
 * it reports event 279. Otherwise it forwards a failed result with code 3 and the original message
 * to the dialog's listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

final class JumpResultListener implements AlListener<Void> {
    final ButtonClickListener owner;

    JumpResultListener(ButtonClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(AlResult<Void> alResult) {
        String msg = alResult.message();
        if (alResult.success() || owner.dialog.listener == null) {
            EventReporter.report(279);
        } else {
            owner.dialog.listener.onFinished(new AlResult<>(3, false, msg));
        }
    }
}
