/*
 * Tests the Friendship API for logged-in user 10001 against lists that StubServer keeps. It pages
 * through followers, follows and unfollows, searches, and reads the follow, mutual and black
 * lists. Each call is awaited before asserting, so a change such as a follow shows up in the next
 * list. The second test shows that invite depends on the game box package. Without the package,
 * only a toast appears and the listener is never called. Once it is installed, the invite is sent,
 * and the test searches StubServer.calls for the request that carried the payload.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.FriendshipLoader;
import cn.m4399.operate.Game;
import cn.m4399.operate.support.ChainedMap;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FriendshipTest {

    @Test
    public void friendships() throws Exception {
        Activity activity = Game.launch();
        Game.initLoggedIn(activity);
        assertEquals("10001", Friendship.getPtUser().ptUid);

        // The game's list is the followers, paged by the game's page size.
        Answer<FriendshipModel> list = new Answer<>();
        // This asks for page 1 with a page size of 1. The total count is 2, so one follower comes
        // back and more is true.
        Friendship.list(1, 1, list);
        assertEquals(0, list.await().code);
        assertEquals(2, list.data.count);
        assertEquals(1, list.data.followers.size());
        assertTrue(list.data.more);
        assertEquals("Alice", list.data.followers.get(0).nick);
        assertFalse(list.data.followers.get(0).isFriend);

        assertEquals(0, follow("1001").code);
        // An unknown uid comes back as the server's 404 in the Answer code.
        assertEquals(404, follow("9999").code);

        FriendshipModel following = list(Friendship.FOLLOW);
        assertEquals(1, following.follows.size());
        // After the follow of 1001, the single follows entry is a friend, and 1001 also heads the
        // mutual list.
        assertTrue(following.follows.get(0).isFriend);
        assertEquals("1001", list(Friendship.MUTUAL).follows.get(0).ptUid);
        assertEquals("Dave", list(Friendship.BLACK).blackLists.get(0).nick);

        Answer<FriendshipModel> search = new Answer<>();
        Friendship.search("Ali", search);
        assertEquals(0, search.await().code);
        assertEquals("1001", search.data.searchList.get(0).ptUid);
        assertEquals(3, search.data.searchList.get(0).rela);

        Answer<Void> unfollow = new Answer<>();
        Friendship.unfollow("1001", unfollow);
        assertEquals(0, unfollow.await().code);
        assertTrue(list(Friendship.FOLLOW).follows.isEmpty());
    }

    @Test
    public void inviteNeedsTheGameBox() throws Exception {
        Activity activity = Game.launch();
        Game.initLoggedIn(activity);

        // No game box: the player is told to install it, nothing is sent.
        Answer<Void> invite = new Answer<>();
        Friendship.invite(activity, "{\"room\":7}", invite);
        // Idling lets the toast posted by invite appear before its text is read.
        Game.idle();
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "m4399_ope_game_box_down_msg_invite", "string", activity.getPackageName())), ShadowToast.getTextOfLatestToast());
        // done is still false, so the listener was not called at all, not even with an error code.
        assertFalse(invite.done);

        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.4.0.0";
        box.applicationInfo = new android.content.pm.ApplicationInfo();
        box.applicationInfo.packageName = box.packageName;
        // The same Answer can be reused for the second invite because its done flag was never set.
        Shadows.shadowOf(activity.getPackageManager()).installPackage(box);
        Friendship.invite(activity, "{\"room\":7}", invite);
        assertEquals(0, invite.await().code);
        String sent = null;
        synchronized (StubServer.calls) {
            // If several invite calls were recorded, the last one wins; to_uid carries the JSON
            // payload, not a user id.
            for (StubServer.Call call : StubServer.calls) {
                if (call.path.equals("/openapiv2/friend-invite.html")) {
                    sent = call.param("to_uid", "");
                }
            }
        }
        assertEquals("{\"room\":7}", sent);
    }

    private static Answer<Void> follow(String uid) throws Exception {
        Answer<Void> follow = new Answer<>();
        Friendship.follow(uid, follow);
        return follow.await();
    }

    /** A list of the given type, as the loader the game's list goes through loads it. */
    private static FriendshipModel list(int type) throws Exception {
        Answer<FriendshipModel> list = new Answer<>();
        // This goes straight to FriendshipLoader with a type entry so the follow, mutual and black
        // lists can be read. The public list call above only returns followers.
        new FriendshipLoader<FriendshipModel>().fetchFriendships(
                new ChainedMap<String, Object>().chain("type", String.valueOf(type)), list);
        assertEquals(0, list.await().code);
        return list.data;
    }
}
