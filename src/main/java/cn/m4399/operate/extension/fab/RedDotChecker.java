/*
 * Asks the server whether there is something new to flag for the current user and reduces the
 * answer to OK or BAD. checkRedDot posts the SDK's uid parameters plus the user's uid and reports
 * back asynchronously through the given listener.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Checks whether new item is available (request to server).
 */
class RedDotChecker {
    private static final String RED_DOT_URL = "https://m.api.example/openapiv2/game-reddot.html";

    void checkRedDot(final AlListener<Void> callback) {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("uid", SdkProvider.getInstance().getUser().uid);

        Request.post()
                .api(RED_DOT_URL)
                .loggable(FabController.logger)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> res) {
                        // OK needs a successful request, code 200 and a JSON "result" of true;
                        // anything else, including a missing field, gives BAD.
                        if (res.success() && res.code() == 200 &&
                                res.data().json().optBoolean("result", false)) {
                            callback.onFinished(AlResult.OK);
                        } else {
                            callback.onFinished(AlResult.BAD);
                        }
                    }
                });
    }
}
