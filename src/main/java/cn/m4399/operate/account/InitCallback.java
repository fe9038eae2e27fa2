/*
 * First stage of the quick-login support check. The one-key SDK's prepare result is only logged
 * and never stops the flow; it then installs SupportCallback, so the later support result reaches
 * the stored listener.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OneKeyFacade;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;

class InitCallback implements ResultCallback3 {
    final QuickLoginFlow owner;
    final AlListener listener;

    InitCallback(QuickLoginFlow owner, AlListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onResult(long code, String msg) {
        AlLog.v("QuickLogin init: %s, %s", code, msg);
        OneKeyFacade.setOneKeyListener(new SupportCallback(this));
    }
}
