/*
 * Fetches one of four friendship lists, chosen by the numeric "type" parameter, by posting the
 * game key and user state to a path in PATHS. The reply is parsed with a matching FriendListModel
 * subclass; each of the three private response classes fills an inherited list from the dataArray
 * that the parent parse leaves behind. The outcome is passed to the DataListener with a status
 * code: 0 on success, 184 on a network error and 3 otherwise.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Load friendships for game plugin.
 */
public class FriendshipLoader<T extends FriendshipModel> {

    private static class FollowListResponse extends FriendListModel {
        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            if (null != dataArray) {
                // Only this parser clears its list before filling it, so a reused instance drops
                // earlier follows; the follower and blacklist parsers append.
                follows.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    final JSONObject json = dataArray.optJSONObject(i);
                    if (null != json) {
                        // isfriend is true only for the exact string "1"; missing fields become
                        // empty strings through optString.
                        follows.add(new FriendshipModel.Follow(
                                json.optString("pt_uid"),
                                json.optString("isfriend").equals("1"),
                                json.optString("dateline"),
                                json.optString("facetime"),
                                json.optString("nick"),
                                json.optString("sface"))
                        );
                    }
                }
            }
        }
    }

    private static class FollowerListResponse extends FriendListModel {
        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            // count mirrors the inherited total. more is true only when the reply's more field is
            // 1, and it defaults to 0 when the field is absent.
            count = total;
            more = result.optInt("more", 0) == 1;
            if (null == dataArray) {
                return;
            }
            for (int i = 0; i < dataArray.length(); i++) {
                final JSONObject json = dataArray.optJSONObject(i);
                if (null != json) {
                    followers.add(new FriendshipModel.Follower(
                            json.optString("pt_uid"),
                            json.optString("facetime"),
                            json.optString("nick"),
                            json.optString("sface"),
                            json.optString("isfriend").equals("1"))
                    );
                }
            }
        }
    }

    private static class BlackListResponse extends FriendListModel {
        @Override
        public void parse(JSONObject result) {
            super.parse(result);
            if (null != dataArray) {
                for (int i = 0; i < dataArray.length(); i++) {
                    final JSONObject json = dataArray.optJSONObject(i);
                    if (null != json) {
                        blackLists.add(
                                new PtUser(json.optString("pt_uid"),
                                        json.optString("nick"),
                                        json.optString("sface"))
                        );
                    }
                }
            }
        }
    }

    /**
     * Indexed by the parsed type: 0 is following, 1 is follower, 2 is friend list and 3 is
     * blacklist.
     */
    private static final String[] PATHS = new String[]{
            "friend-following.html",
            "friend-follower.html",
            "friend-list.html",
            "friend-blackList.html",
    };

    public void fetchFriendships(final ChainedMap<String, Object> params,
                                 final DataListener<FriendshipModel> listener) {
        final String type = (String) params.get("type");

        // A null type or a single space is rejected with code 3 before parsing. Any other type
        // must parse to an int from 0 to 3 to index PATHS.
        if (" ".equals(type) || type == null) {
            listener.onFinished(3, "Type error:for input string: \" \"", null);
            return;
        }

        final int mode = Integer.parseInt(type);
        // Type 1 uses the follower parser and type 3 the blacklist parser. Types 0 and 2 both use
        // the follow parser, so the friend list reply is read as follows.
        @SuppressWarnings("unchecked")
        final Class<FriendListModel> responseModel = (Class<FriendListModel>)
                (mode == 1 ? FollowerListResponse.class :
                mode == 3 ? BlackListResponse.class :
                        FollowListResponse.class);
        final String url = "https://m.api.example/openapiv2/" + PATHS[mode];
        final HashMap<String, String> body = new HashMap<>();
        body.put("game_key", SdkProvider.getInstance().getConfig().gameKey);
        body.put("state", SdkProvider.getInstance().getUser().state);

        // Paging is sent only for followers; a missing page or page_size becomes the string "null"
        // through String.valueOf.
        if (mode == 1) {
            body.put("page", String.valueOf(params.get("page")));
            body.put("page_size", String.valueOf(params.get("page_size")));
        }

        Request.post()
                .api(url)
                .body(body)
                .execute(responseModel, new AlListener<FriendListModel>() {
                    @Override
                    public void onFinished(AlResult<FriendListModel> result) {
                        // The listener gets the parsed model only on success; both failure
                        // branches pass null along with the request's message.
                        if (result.success()) {
                            listener.onFinished(0, result.message(), result.data());
                        } else if (result.isNetworkError()) {
                            listener.onFinished(184, result.message(), null);
                        } else {
                            listener.onFinished(3, result.message(), null);
                        }
                    }
                });

    }
}
