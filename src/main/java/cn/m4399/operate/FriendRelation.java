/*
 * Follows or unfollows users by posting the game key, the current user's state and the target ids
 * to one of two fixed endpoints. The caller's DataListener is wrapped by
 * ListenerAdapters.toAlListener and receives the outcome of the JSONModel response.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Map;

public class FriendRelation {

    private static final String UNFOLLOW_URL = "https://api.gamecenter.example/openapiv2/friend-unfollow.html";
    private static final String FOLLOW_URL = "https://api.gamecenter.example/openapiv2/friend-follow.html";

    /**
     * Unfollow a user
     *
     * @param uids   user id
     * @param cbCode Callback
     */
    public void unfollow(String uids, DataListener<Void> cbCode) {
        // A new map on each call; the config and the current user are read at call time, so both
        // must be set before calling.
        Map<String, String> postData = new HashMap<>();
        postData.put("game_key", SdkProvider.getInstance().getConfig().gameKey);
        postData.put("state", SdkProvider.getInstance().getUser().state);
        postData.put("uid", uids);
        Request.post()
                .api(UNFOLLOW_URL)
                .body(postData)
                .execute(JSONModel.class, ListenerAdapters.toAlListener(cbCode));
    }

    /**
     * Follow a user
     *
     * @param uids   user id
     * @param cbCode Callback
     */
    public void follow(String uids, DataListener<Void> cbCode) {
        // The ids are sent under "uids" here, while unfollow uses "uid".
        Map<String, String> postData = new HashMap<>();
        postData.put("game_key", SdkProvider.getInstance().getConfig().gameKey);
        postData.put("state", SdkProvider.getInstance().getUser().state);
        postData.put("uids", uids);
        Request.post()
                .api(FOLLOW_URL)
                .body(postData)
                .execute(JSONModel.class, ListenerAdapters.toAlListener(cbCode));
    }
}
