/*
 * Sends a friend invite to the given uid, but only after checking that the game box app is
 * installed and at least a minimum version. A missing app gives a toast and an older one starts a
 * download. Only a passing check posts game_key, state and to_uid to the invite endpoint, with the
 * result adapted to the caller's listener.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class FriendInviteManager {
    private static final String FRIEND_INVITE_URL =
            "https://api.sdk.example/openapiv2/friend-invite.html";
    private static final String MIN_GAME_BOX_VERSION = "7.4.0.0";

    private boolean checkGameBoxVersion( Activity activity) {
        if (!AlChecker.isGameBoxInstalled()) {
            ActivityExt.toast(Res.string("m4399_ope_game_box_down_msg_invite"));
            return false;
        } else if (ActionHelper.compareVersion(App.gameBoxVersionName(),
                FriendInviteManager.MIN_GAME_BOX_VERSION) < 0) {
            new GameBoxDownloader().downloadGameBoxByRes(activity, true,
                    Res.string("m4399_ope_game_box_from_friend"));
            return false;
        } else {
            return true;
        }
    }

    public void sendInvite( Activity activity,  String uid,
                            final DataListener<Void> listener) {
        // When the check fails the listener is never called; the toast or the download is the only
        // feedback.
        if (checkGameBoxVersion(activity)) {
            HashMap<String, String> params = new HashMap<>();
            // The request relies on the provider's config for game_key and its active user for
            // state.
            params.put("game_key", SdkProvider.getInstance().getConfig().gameKey);
            params.put("state", SdkProvider.getInstance().getUser().state);
            params.put("to_uid", uid);

            Request.post()
                    .api(FRIEND_INVITE_URL)
                    .body(params)
                    .execute(JSONModel.class, ListenerAdapters.toAlListener(listener));
        }
    }
}
