/*
 * Posts a friend search by user id, along with the configured game key and the current user's
 * state, and passes the parsed result to a data listener. Success needs both a successful result
 * and a code of 200, and yields status 0 with the parsed model; any other outcome yields status 3
 * with null data.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FriendSearch {

    private static final String FRIEND_SEARCH_URL = "https://m.api.example/openapiv2/friend-search.html";

    public void searchFriend(String uid, final DataListener<FriendshipModel> listener) {
        Map<String, String> args = new HashMap<>();
        args.put("game_key", SdkProvider.getInstance().getConfig().gameKey);
        args.put("state", SdkProvider.getInstance().getUser().state);
        args.put("uid", uid);

        // The parser class is handed to the request by class, so it must keep a constructor the
        // request can call to create instances.
        Request.post()
                .api(FRIEND_SEARCH_URL)
                .body(args)
                .execute(FriendSearchParser.class, new AlListener<FriendSearchParser>() {
                    @Override
                    public void onFinished(AlResult<FriendSearchParser> result) {
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(0, result.message(), result.data());
                        } else {
                            listener.onFinished(3, result.message(), null);
                        }
                    }
                });
    }

    /**
     * Fills the inherited dataArray and searchList from the response's "result" array; a missing
     * array leaves the list empty.
     */
    private static class FriendSearchParser extends FriendListModel {
        @Override
        public void parse(JSONObject json) {
            if ((dataArray = json.optJSONArray("result")) == null) {
                return;
            }
            for (int i = 0; i < dataArray.length(); i++) {
                // Entries that are not JSON objects are skipped; missing fields become empty
                // strings, or 0 for the relation value, through the opt getters.
                JSONObject datad = dataArray.optJSONObject(i);
                if (datad == null) {
                    continue;
                }
                searchList.add(new FriendshipModel.Search(
                        datad.optString("pt_uid"), datad.optString("nick"),
                        datad.optString("sface"), datad.optInt("rela")));
            }
        }
    }
}
