/*
 * Routes each friendship call through one gate, check, and only then to the worker that owns it:
 * the page loader, the follow relation, the search or the invite manager, all held by one shared
 * instance. A failed check answers the listener at once on the calling thread with code 3 and null
 * data, and the worker is never called.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.api.Friendship;
import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

/**
 * Friendship requests of the game: each runs the same checks as the chart requests (SDK
 * initialized, user logged in), then goes to its worker.
 */
public class FriendshipFacade {
    private static final FriendshipFacade INSTANCE = new FriendshipFacade();

    private final FriendshipLoader<FriendshipModel> loader = new FriendshipLoader<>();
    private final FriendRelation relation = new FriendRelation();
    private final FriendSearch search = new FriendSearch();
    private final FriendInviteManager inviteManager = new FriendInviteManager();

    private FriendshipFacade() {
    }

    public static FriendshipFacade getInstance() {
        return INSTANCE;
    }

    /**
     * The follower list is the one list the server pages, so a page asks for followers.
     */
    public void loadFriendsPage(int page, int pageSize, OpeDataListener<FriendshipModel> listener) {
        if (check(listener)) {
            // type is sent as text, while page and page_size go in as Integer objects, which is
            // why the map takes Object values.
            loader.fetchFriendships(new ChainedMap<String, Object>()
                    .chain("type", String.valueOf(Friendship.FOLLOWER))
                    .chain("page", page)
                    .chain("page_size", pageSize), listener);
        }
    }

    public void addFriend(String ptUid, OpeDataListener<Void> listener) {
        if (check(listener)) {
            relation.follow(ptUid, listener);
        }
    }

    public void removeFriend(String ptUid, OpeDataListener<Void> listener) {
        if (check(listener)) {
            relation.unfollow(ptUid, listener);
        }
    }

    public void queryFriend(String key, OpeDataListener<FriendshipModel> listener) {
        if (check(listener)) {
            search.searchFriend(key, listener);
        }
    }

    public void openFriendPage(Activity activity, String nestMessage, OpeDataListener<Void> listener) {
        if (check(listener)) {
            inviteManager.sendInvite(activity, nestMessage, listener);
        }
    }

    /**
     * The initialization check runs first, so an SDK that is not initialized reports that message
     * even when the user is also invalid. On failure the listener is called without a null test,
     * so it must not be null.
     */
    private <T> boolean check(OpeDataListener<T> listener) {
        if (!OperateInitializer.isInitialized()) {
            listener.onFinished(3, SdkProvider.MODULE_NAME + " not initialized", null);
            return false;
        }
        if (!SdkProvider.getInstance().isUserValid()) {
            listener.onFinished(3, Res.getString(Res.string("m4399_ope_user_invalid")), null);
            return false;
        }
        return true;
    }
}
