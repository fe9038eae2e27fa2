/*
 * Last stage of the support check. It turns the one-key SDK's code into an AlResult that succeeds
 * only for code 0, keeping the message and the code narrowed to int.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

class SupportCallback implements ResultCallback3 {
    final InitCallback parent;

    SupportCallback(InitCallback owner) {
        this.parent = owner;
    }

    @Override
    public void onResult(long code, String msg) {
        AlLog.v("QuickLogin canSupport?:" + code);
        parent.listener.onFinished(new AlResult<String>((int) code, code == 0, msg));
    }
}
