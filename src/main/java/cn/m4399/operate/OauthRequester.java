/*
 * Requests OAuth data for the current user by posting the uid params plus the user's state and
 * stored login type, and delivers the parsed OauthModel to the callback.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

public class OauthRequester {
    private final static String OAUTH_URL = "https://m.gameapi.example/openapiv2/oauth.html";

    public static void requestOauth(AlListener<OauthModel> callback) {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // Falls back to a fixed default when no login type has been saved.
        params.put("source", SdkPreference.get("key_login_type", "4399"));
        Request.post().api(OAUTH_URL).body(params).execute(OauthModel.class, callback);
    }
}
