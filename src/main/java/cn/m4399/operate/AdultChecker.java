/*
 * Asks the server whether the signed-in user is an adult and hands the answer to a listener,
 * keeping the last answer in a static flag that getAdult reads. The request body is the provider's
 * uid parameters plus the current user's state, and the listener is called from the request
 * callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

public class AdultChecker {
    private static final String ADULT_CHECK_URL = "https://sdk-api.example/openapiv2/" +
            "oauth-isAdult.html";

    /**
     * Starts false and changes only when a request succeeds, so after a failed request both the
     * listener and getAdult see the previous answer.
     */
    private static boolean adult;

    /**
     * 查询当前用户是否成年，结果通过 listener 回调；skip 为 true 时直接回调 false。
     */
    public static void checkAdult(boolean skip, final AlListener<Boolean> listener) {
        if (skip) {
            // skip answers at once on the calling thread with OK and false, and leaves the stored
            // flag untouched.
            listener.onFinished(new AlResult<>(AlResult.OK, false));
            return;
        }

        // 获取当前用户是否成年
        final ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);


        Request.post().api(ADULT_CHECK_URL).body(params).execute(JSONModel.class,
                new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            // A successful reply counts as adult only when its code is exactly
                            // 200; any other code stores false.
                            adult = result.code() == 200;
                        }
                        // The listener always gets OK, even when the request failed, in which case
                        // the value is whatever was stored before (false if no request ever
                        // succeeded).
                        listener.onFinished(new AlResult<>(AlResult.OK, adult));
                    }
                });
    }

    public static boolean getAdult() {
        return adult;
    }
}
