/*
 * Joins the support-check result with the config fetched earlier. The outgoing result is built
 * from the support-check result together with the data of the stored config result.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class OneKeyResultCallback implements AlListener<Void> {
    final OneKeyCallback parent;
    final AlResult oneKeyResult;

    OneKeyResultCallback(OneKeyCallback owner, AlResult oneKeyResult) {
        this.parent = owner;
        this.oneKeyResult = oneKeyResult;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        parent.listener.onFinished(new AlResult<>(result, oneKeyResult.data()));
    }
}
