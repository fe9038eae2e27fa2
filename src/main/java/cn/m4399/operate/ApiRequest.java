/*
 * Sends two requests to the SDK server for the signed-in user, and both carry the user's state
 * value. fetchComplaintInfo builds a GET URL from the game key and state, and it reports any
 * unsuccessful or non-200 result as a BAD result. requestGameUrl posts the uid parameters plus
 * state and type.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Requests to the sdk server.
 */
public class ApiRequest {
    public static final String GAME_URL_API =
            "https://m.gameapi.example/openapiv2/game-geturl.html";
    public static final String COMPLAINT_LIST_TAG = "complaintList";
    private static final String COMPLAINT_INFO_API_FORMAT =
            "https://m.gameapi.example/openapiv2/complaint-newinformation.html?gamekey=%s&state=%s";

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * API for complaint module info.
     *
     * @param listener the response listener.
     */
    public void fetchComplaintInfo(final AlListener<JSONModel> listener) {
        String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        String state = getProvider().getUser().state;
        // A "|" in either value is percent-encoded as %7C so the URL stays valid; all other
        // characters are inserted unchanged.
        String api = String.format(COMPLAINT_INFO_API_FORMAT, gameKey, state).replace("|", "%7C");
        Request.get().api(api).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // The listener gets the original result only when both checks pass, so callers
                // only need to test for one failure outcome.
                if (!result.success() || result.code() != 200) {
                    listener.onFinished(new AlResult<JSONModel>(AlResult.BAD));
                } else {
                    listener.onFinished(result);
                }
            }
        });
    }

    /**
     * Unlike fetchComplaintInfo, the callback receives the result unfiltered, failures included.
     */
    public void requestGameUrl(String type, AlListener<JSONModel> callback) {
        ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams()
                .chain("state", getProvider().getUser().state)
                .chain("type", type);
        Request.post().api(GAME_URL_API)
                .body(params)
                .execute(JSONModel.class, callback);
    }
}
