/*
 * Static front for the friend features. Listing, following, unfollowing, searching and opening a
 * message page all pass to the FriendshipFacade singleton, with results arriving later through
 * OpeDataListener callbacks. getPtUser reads the current platform user directly from
 * PtUserProvider.
 */
package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.FriendshipFacade;
import cn.m4399.operate.PtUserProvider;

public class Friendship {

    /**
     * Plain int codes 0 to 3 for the relation kinds; being ints, any value type-checks where they
     * are expected.
     */
    public static final int FOLLOW = 0;
    public static final int FOLLOWER = 1;
    public static final int MUTUAL = 2;
    public static final int BLACK = 3;

    /**
     * 获取4399平台用户对象
     *
     * @return {@link PtUser}
     */
    public static PtUser getPtUser() {
        return PtUserProvider.getCurrentUser();
    }

    /**
     * 获取列表
     *
     * @param page     列表页数
     * @param pageSize 每页显示条数
     * @param listener 请求回调
     */
    public static void list(int page, int pageSize, OpeDataListener<FriendshipModel> listener) {
        // page and pageSize pass through unchanged; the page base and limits are set by
        // FriendshipFacade.
        FriendshipFacade.getInstance().loadFriendsPage(page, pageSize, listener);
    }

    /**
     * 关注好友
     *
     * @param ptUid    关注用户的ptUid
     * @param listener 请求回调
     */
    public static void follow(String ptUid, OpeDataListener<Void> listener) {
        // A Void listener reports only the outcome, so data is null on success as well.
        FriendshipFacade.getInstance().addFriend(ptUid, listener);
    }

    /**
     * 取消关注
     *
     * @param ptUid    取消关注用户的ptUid
     * @param listener 请求回调
     */
    public static void unfollow(String ptUid, OpeDataListener<Void> listener) {
        FriendshipFacade.getInstance().removeFriend(ptUid, listener);
    }

    /**
     * 搜索4399用户
     *
     * @param key      搜索关键字
     * @param listener 请求回调
     */
    public static void search(String key, OpeDataListener<FriendshipModel> listener) {
        FriendshipFacade.getInstance().queryFriend(key, listener);
    }

    /**
     * 发起留言聊天
     *
     * @param activity    当前activity
     * @param nestMessage 留言时需要携带的消息数据
     * @param listener    请求回调
     */
    public static void invite(Activity activity, String nestMessage, OpeDataListener<Void> listener) {
        // The activity and nestMessage are passed on as given; the facade opens the page and
        // reports through the listener.
        FriendshipFacade.getInstance().openFriendPage(activity, nestMessage, listener);
    }
}
