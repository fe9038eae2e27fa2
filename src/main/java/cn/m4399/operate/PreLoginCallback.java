/*
 * Relays the end of a pre-login request to an AlListener. The result is built from the status the
 * helper has already stored, not from the raw JSON passed in, which is only logged. Success means
 * the helper's stored pre-login is ready.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;

import com.cmic.gen.sdk.auth.GenTokenListener;

import org.json.JSONObject;

class PreLoginCallback implements GenTokenListener {
    final PreLoginHelper helper;
    final AlListener callback;

    PreLoginCallback(PreLoginHelper helper, AlListener callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject json) {
        AlLog.d("====== 2.1.1 CmUnion preLogin now: %s", helper.isPreLoginValid());
        AlLog.v("****** 2.1.1 CmUnion preLogin now: %s", json);

        callback.onFinished(new AlResult<>(helper.preLoginResult.resultCode, helper.isPreLoginValid(), helper.preLoginResult.resultDesc));
    }
}
