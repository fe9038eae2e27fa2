/*
 * Posts an activity or gift code for checking, together with the user's uid params, the user's
 * current state, the id under its own key and the code. The server's answer is turned into an
 * OpeResultListener call.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Code checks of the signed-in user.
 */
public class OperateManager {
    private static final OperateManager INSTANCE = new OperateManager();

    public static OperateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the code of an activity; code 0 when the server accepts it (200), else its code.
     */
    public void submitActivityCode(String activityId, String code, OpeResultListener listener) {
        submitCode(ApiUrls.DUJIA_ACTIVITY_CODE_CHECK_URL, "activity_id", activityId, code, listener);
    }

    /**
     * Checks the code of a gift, as submitActivityCode does.
     */
    public void submitGameBoxCode(String giftId, String code, OpeResultListener listener) {
        submitCode(ApiUrls.DUJIA_GIFT_CODE_CHECK_URL, "gift_id", giftId, code, listener);
    }

    private void submitCode(String url, String idKey, String id, String code,
                            final OpeResultListener listener) {
        // The user is read when the request is built, so the state sent is the one current at
        // submit time.
        Request.post().api(url)
                .body(SdkProvider.getInstance().getUidParams()
                        .chain("state", SdkProvider.getInstance().getUser().state)
                        .chain(idKey, id)
                        .chain("code", code))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // 200 becomes 0 and any other code passes through unchanged, so 403 stays
                        // 403; in both cases the message is the result's own. The listener is
                        // called without a null test, so it must not be null.
                        listener.onResult(result.code() == 200 ? 0 : result.code(), result.message());
                    }
                });
    }
}
