/*
 * Exercises the cloud archive against the stub server: start it with a service key, sign a saved
 * user in so the archive hands on a per-user object, then save, list and fetch archives. Heard
 * records whichever callback arrives in a volatile result that await polls, and the subclasses
 * route the list and get listeners into the same record. An archive with empty data is refused
 * with code 5, the list holds titles without content, and fetching the refused slot fails with
 * code 3.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.api.Answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudArchiveTest {

    /** What a game's archive listener heard: null until it came, then the data or the failure code. */
    static class Heard<T> implements CloudArchive.InitListener, CloudArchive.SaveListener {
        /**
         * volatile because callbacks can arrive on another thread while await polls it.
         */
        volatile Object result;
        T data;
        CloudArchive user;

        @Override
        public void onSuccess() {
            result = "success";
        }

        /**
         * data is written before result, so a poller that sees result set also sees data.
         */
        void onData(T data) {
            this.data = data;
            result = "success";
        }

        @Override
        public void onFailure(int code, String msg) {
            result = code;
        }

        @Override
        public void onUserChanged(CloudArchive previousUser, CloudArchive currentUser) {
            user = currentUser;
        }

        Object await() throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result != null;
                }
            });
            return result;
        }
    }

    static class HeardList extends Heard<List<Archive>> implements CloudArchive.ListListener {
        @Override
        public void onSuccess(List<Archive> listValue) {
            onData(listValue);
        }
    }

    static class HeardArchive extends Heard<Archive> implements CloudArchive.GetListener {
        @Override
        public void onSuccess(Archive dataValue) {
            onData(dataValue);
        }
    }

    @Test
    public void saveListAndGetBack() throws Exception {
        Activity activity = Game.launch();
        // The archive starts first; the game's start-up signs the saved user in and hands it on.
        Game.saveSignedInUser(activity);
        String key = Answer.serviceKey();
        Heard<Void> started = new Heard<>();
        CloudArchive.init(key, started);
        // The archive's own init succeeds before anyone is signed in; the user arrives only
        // through onUserChanged once the game's init signs in.
        assertEquals("success", started.await());
        Game.init(activity);
        assertNotNull(started.user);
        assertTrue(CloudArchive.isInited());
        // A second init with the same key, once the archive has started, reports code 5 instead of
        // success.
        assertEquals(5, init(key));

        CloudArchive archive = started.user;
        Heard<Void> save = new Heard<>();
        archive.save(new Archive(1, "Forest", 0, "level=3;gold=120"), save);
        assertEquals("success", save.await());
        Heard<Void> empty = new Heard<>();
        archive.save(new Archive(2, "Cave", 0, ""), empty);
        // Empty data is refused with code 5, so slot 2 is never saved; that is why the list holds
        // one archive and get(2) fails.
        assertEquals(5, empty.await());

        HeardList list = new HeardList();
        archive.list(list);
        assertEquals("success", list.await());
        assertEquals(1, list.data.size());
        assertEquals("Forest", list.data.get(0).title);
        // The list carries titles only; the content of a slot comes back from get.
        assertNull(list.data.get(0).data);

        HeardArchive get = new HeardArchive();
        archive.get(1, get);
        assertEquals("success", get.await());
        assertEquals("level=3;gold=120", get.data.data);
        HeardArchive none = new HeardArchive();
        archive.get(2, none);
        // Code 3 for the slot that was never saved.
        assertEquals(3, none.await());
    }

    private static Object init(String key) throws Exception {
        // A fresh Heard each call, since await returns as soon as result is set and a reused one
        // would give its old answer at once.
        Heard<Void> init = new Heard<>();
        CloudArchive.init(key, init);
        return init.await();
    }
}
