/*
 * Handles one login-page result on the UI thread. On success it stores the returned string as the
 * manager's accessToken. It then builds signed params, adding confirm_login when the new-user
 * check is on plus the page config's params, and starts the token exchange. On failure it forwards
 * the code and message. Both paths then discard the pre-login state and the token callback.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

class CuLoginResultTask implements Runnable {
    final CuLoginCallback loginCallback;
    final AlResult result;

    CuLoginResultTask(CuLoginCallback loginCallback, AlResult result) {
        this.loginCallback = loginCallback;
        this.result = result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        if (result.success()) {
            // Must precede addSignParams, which signs with manager.accessToken.
            loginCallback.manager.accessToken = (String) result.data();
            ChainedMap paramsMap = new ChainedMap();
            if (loginCallback.manager.newUserCheck) {
                // 联通 3rd api 请求 action &onLoad 返回新旧用户判定
                paramsMap.chain("action", "confirm_login");
            }
            // Page config params are added after the action, so a config entry named "action"
            // would overwrite confirm_login.
            paramsMap.putAll(loginCallback.manager.pageConfig.getParams());

            loginCallback.manager.authApi.exchangeToken(
                    loginCallback.manager.apiUrl,
                    loginCallback.manager.addSignParams("", paramsMap),
                    loginCallback.callback, loginCallback.listener);
        } else {
            OneKeyLoginManager.notifyLoginResult(loginCallback.callback, result.code(),
                    result.message());
        }

        // The reset status has code 80104 and is never valid, so the next login fetches a new
        // pre-login.
        loginCallback.manager.preLogin.resetStatus(); // fake & code 登录之后不可再用，
        loginCallback.manager.tokenCallback = null; // 用完即弃
    }
}
