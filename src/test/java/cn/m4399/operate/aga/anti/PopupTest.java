/*
 * Plays the anti-addiction popups the heartbeat brings to a signed-in player. play launches the
 * game logged in with an empty popup list and the assistant ball off. beat puts popups into
 * "aga.popups", advances the main looper a minute so a heartbeat fetches them, waits for the
 * expected dialog class and empties the list again. Each test then clicks views by resource name
 * and checks the outcome: the heartbeat count, a killed process, the user's state, the WebView
 * bridge, or the face verification calls. Bubble popups are views added to the window manager
 * rather than dialogs, so bubble finds them there.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import cn.m4399.operate.Center;
import cn.m4399.operate.FaceVerifyTest;
import cn.m4399.operate.Game;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popups the play-time heartbeat brings, as a player meets them after login. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    /** A play-time notice: "go on" re-checks with the server and closes it. */
    @Test
    public void noticeGoOn() throws Exception {
        play();
        Dialog notice = beat(AgaDialog.class, StubServer.obj("type", 1,
                "content", "You have played for an hour.", "tips", "Take a rest.",
                "buttons", buttons("Quit game", "kill_process", "Go on", "exit_popup")));
        // Heartbeats sent so far; "go on" must send exactly one more.
        int beats = HeartbeatTest.heartbeats().size();
        // The positive view holds the second button, "Go on", whose func is exit_popup.
        Game.click(notice, "m4399_id_tv_positive");
        closes(notice);
        assertEquals(beats + 1, HeartbeatTest.heartbeats().size());
    }

    /** The same notice's "quit game" ends the game's process. */
    @Test
    public void noticeQuit() throws Exception {
        Activity game = play();
        Dialog notice = beat(AgaDialog.class, StubServer.obj("type", 1, "content", "Time is up.",
                "buttons", buttons("Quit game", "kill_process", "Go on", "exit_popup")));
        // Cleared, so wasKilled reflects only this click.
        ShadowProcess.clearKilledProcesses();
        // The negative view holds the first button, "Quit game", whose func is kill_process; the
        // game's activity must finish as well as its process being killed.
        Game.click(notice, "m4399_id_tv_negative");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(game.isFinishing());
    }

    /** The real-name form: a name and a valid ID number typed in and submitted are accepted. */
    @Test
    public void realNameForm() throws Exception {
        play();
        // Type 3 brings the real-name form as an AntiAuthDialog.
        Dialog form = beat(AntiAuthDialog.class, StubServer.obj("type", 3, "title", "Real-name registration",
                "label_name", "Name", "label_idcard", "ID number",
                "buttons", new JSONArray().put(StubServer.obj("name", "Submit", "func", "submit"))));
        ((EditText) form.findViewById(Res.id("m4399_ope_id_edt_name"))).setText("Li Lei");
        ((EditText) form.findViewById(Res.id("m4399_ope_id_edt_identify"))).setText("11010519491231002X");
        Game.click(form, "m4399_ope_id_tv_commit");
        closes(form);
        // The accepted form leaves the user with validateState 1 and idCheckedReal set.
        assertEquals(1, SdkProvider.getInstance().getUser().validateState);
        assertTrue(SdkProvider.getInstance().getUser().idCheckedReal);
    }

    /** A bubble's button asks for the real name: the form the server's label describes opens. */
    @Test
    public void bubbleRealName() throws Exception {
        Activity game = play();
        // Type 2 is a bubble. Its "final" entry gives the close text with a 30 second count.
        StubServer.settings.put("aga.popups", new JSONArray().put(StubServer.obj("type", 2,
                "content", "Register your real name to go on playing.",
                "final", StubServer.obj("time", 30, "text", "Close (%d s)"),
                "buttons", new JSONArray().put(StubServer.obj("name", "Register", "func", "wssfxx")))));
        // A minute of play makes the heartbeat that fetches the bubble.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        final WindowManager windows = game.getWindowManager();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bubble(windows) != null;
            }
        });
        // Emptied before the click, so later heartbeats bring no second bubble.
        StubServer.settings.put("aga.popups", new JSONArray());
        // performClick returns true only when a click listener ran.
        assertTrue(bubble(windows).findViewById(Res.id("m4399_ope_id_banner_action_positive")).performClick());
        Dialog form = Game.awaitDialog(AntiAuthDialog.class);
        // The form that opens shows "Name" as its name label.
        assertEquals("Name", ((TextView) form.findViewById(Res.id("m4399_ope_id_tv_name"))).getText().toString());
    }

    /** A review notice (manual check) whose close button logs the player out. */
    @Test
    public void reviewLogout() throws Exception {
        play();
        // Type 4 is a ManualCheckDialog. Its close button has func exit_game.
        Dialog review = beat(ManualCheckDialog.class, StubServer.obj("type", 4, "title", "Your identity is under review.",
                "close_button", StubServer.obj("name", "Log out", "func", "exit_game", "url", "close"),
                "buttons", new JSONArray().put(StubServer.obj("name", "Review status", "url", "https://m.api.example/auth/idcard.html"))));
        Game.click(review, "m4399_ope_id_iv_close");
        closes(review);
        // Closing it leaves the user no longer valid, that is, logged out.
        assertFalse(SdkProvider.getInstance().getUser().isValid());
    }

    /**
     * A waiting notice runs for its time, then shows the popup it names; that popup's "next"
     * replaces it with the one it names.
     */
    @Test
    public void waitThenPopup() throws Exception {
        play();
        // The popups other popups name, keyed by popup_id: "rest" has a "Next" button naming
        // "rules".
        StubServer.settings.put("aga.other_popups", StubServer.obj("rest", StubServer.obj("type", 5,
                "content", "Time to rest.", "buttons", new JSONArray().put(StubServer.obj("name", "Next", "func", "new_popups", "popup_id", "rules"))),
                "rules", StubServer.obj("type", 5, "content", "Play time rules", "buttons", buttons("Quit game", "kill_process", "Go on", "exit_popup"))));
        // Type 5 with a "last" of 3 seconds shows an AntiProgressDialog that names "rest" to
        // follow.
        Dialog waiting = beat(AntiProgressDialog.class, StubServer.obj("type", 5,
                "content", "Checking your play time", "popup_id", "rest", "last", 3));
        // Emptied while the waiting notice shows, yet "rest" is still expected to appear
        // afterwards.
        StubServer.settings.put("aga.other_popups", new JSONObject());
        // 4 seconds covers the 3 the notice lasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(waiting.isShowing());
        Dialog rest = Game.awaitDialog(AgaDialog.class);
        // With a single button, "Next" sits on the negative view; its new_popups func names
        // "rules".
        Game.click(rest, "m4399_id_tv_negative");
        closes(rest);
        // A new AgaDialog, the "rules" popup, must replace "rest".
        assertTrue(Game.awaitDialog(AgaDialog.class) != rest);
    }

    /** A notice's "more" opens the popup it names; that popup's "back" returns to the notice. */
    @Test
    public void morePopupAndBack() throws Exception {
        play();
        StubServer.settings.put("aga.other_popups", StubServer.obj("more", StubServer.obj("type", 1,
                "title", "Play time rules", "content", "Players under 18 may play one hour a day.",
                "buttons", new JSONArray().put(StubServer.obj("name", "Back", "func", "pop_back")))));
        // The notice has a single button, "More", on the negative view; it names the "more" popup.
        Dialog notice = beat(AgaDialog.class, StubServer.obj("type", 1, "content", "Time is up.",
                "buttons", new JSONArray().put(StubServer.obj("name", "More", "func", "new_popups", "popup_id", "more"))));
        StubServer.settings.put("aga.other_popups", new JSONObject());
        Game.click(notice, "m4399_id_tv_negative");
        // The named type 1 popup with a pop_back button opens as an AntiTipDialog, and the notice
        // closes.
        Dialog more = Game.awaitDialog(AntiTipDialog.class);
        closes(notice);

        Game.click(more, "m4399_id_tv_negative");
        closes(more);
        // Going back shows the same notice object again rather than a new one.
        assertTrue(notice.isShowing());
    }

    /**
     * A notice's forum link opens the forum page, whose script gets the player (uid and token);
     * once the page has gone on to another site, the same call gets nothing.
     */
    @Test
    public void forumLinkGivesUserOnlyToForum() throws Exception {
        Activity game = play();
        String thread = "https://bbs.forum.example/thread-7.html";
        Dialog notice = beat(AgaDialog.class, StubServer.obj("type", 1, "content", "Time is up.",
                "link", StubServer.obj("name", "Play time rules", "url", thread),
                "buttons", buttons("Quit game", "kill_process", "Go on", "exit_popup")));
        // The detail link opens an OperateActivity whose WebView loads the thread URL.
        Game.click(notice, "m4399_ope_id_ll_detail");
        WebView page = Center.next(game, OperateActivity.class).findViewById(Res.id("m4399_native_webview"));
        ShadowWebView web = shadowOf(page);
        assertEquals(thread, web.getLastLoadedUrl());
        // The bridge the page's script sees as "operateSDK". getUser is called by reflection and
        // made accessible because the bridge's class is not visible to the test.
        Object bridge = web.getJavascriptInterface("operateSDK");
        Method getUser = bridge.getClass().getMethod("getUser");
        getUser.setAccessible(true);

        // Robolectric's WebView loads nothing: the page starting is told to the SDK's client, as
        // the WebView does.
        web.getWebViewClient().onPageStarted(page, thread, null);
        // On the thread's page the bridge returns the signed-in user's uid and accessToken as
        // JSON.
        JSONObject user = new JSONObject((String) getUser.invoke(bridge));
        assertEquals(SdkProvider.getInstance().getUser().uid, user.getString("uid"));
        assertEquals(SdkProvider.getInstance().getUser().accessToken, user.getString("accessToken"));

        // Once a page on another host starts, getUser returns an empty string.
        web.getWebViewClient().onPageStarted(page, "https://elsewhere.example/page.html", null);
        assertEquals("", getUser.invoke(bridge));
    }

    /** A face verification bubble without an order: its button shows the maintenance status. */
    @Test
    public void faceBubbleWithoutOrder() throws Exception {
        Activity game = play();
        // Type 6 is a face verification bubble whose button carries no order_no.
        StubServer.settings.put("aga.popups", new JSONArray().put(StubServer.obj("type", 6, "title", "Face verification",
                "content", "Verify your face to go on playing.", "close_btn", StubServer.obj("name", "Later"),
                "buttons", new JSONArray().put(StubServer.obj("name", "Verify", "func", "face_detect")))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        final WindowManager windows = game.getWindowManager();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bubble(windows) != null;
            }
        });
        StubServer.settings.put("aga.popups", new JSONArray());
        assertTrue(bubble(windows).findViewById(Res.id("m4399_ope_id_banner_action_positive")).performClick());
        Game.awaitDialog(FVBaseDialog.class);
        // Without an order the status the SDK asks for is the "maintain" one.
        assertEquals("maintain", FaceVerifyTest.last("/openapiv2/faceDetect-index.html").param("key", null));
    }

    /**
     * A face verification popup: with the face service answering a pass (the test's own call),
     * the result is uploaded and the status popup tells the player it passed.
     */
    @Test
    public void faceVerificationPasses() throws Exception {
        // Set up before play, so the game box and its udid service are in place when the popup's
        // verification runs.
        gameBoxGivesUdid("udid-20001");
        play();
        // Type 7 brings an FVBaseDialog whose button carries order "order-7".
        final Dialog ask = beat(FVBaseDialog.class, StubServer.obj("type", 7, "title", "Face verification",
                "content", "Please verify that you own this account.", "icon", "face_detect",
                "buttons", new JSONArray().put(StubServer.obj("name", "Verify", "func", "face_detect", "order_no", "order-7"))));
        // The face service's outcome for this test is a pass. It is reset in finally so later
        // tests do not inherit it.
        WbCloudFaceVerifySdk.outcome = new WbFaceVerifyResult(true, "99", "98", null);
        try {
            Game.click(ask, "m4399_id_tv_negative");
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Waits for a different FVBaseDialog, the status one, to replace the request.
                    return Game.dialog() != ask && Game.dialog() instanceof FVBaseDialog;
                }
            });
        } finally {
            WbCloudFaceVerifySdk.outcome = null;
        }
        StubServer.Call upload = FaceVerifyTest.last("/facedetector/index-result.html");
        // The uploaded result reports success for the order from the popup's button.
        assertEquals("1", upload.param("isSuccess", null));
        assertEquals("order-7", upload.param("orderNo", null));
        assertEquals("success", FaceVerifyTest.last("/openapiv2/faceDetect-index.html").param("key", null));
        assertTrue(Game.dialog().isShowing());
    }

    static Activity play() throws Exception {
        Activity game = Game.launch();
        // No assistant ball: its scroll animation re-posts itself at the same instant, which a
        // paused Robolectric clock never leaves.
        StubServer.settings.put("switch.assist", false);
        // An empty list, so the heartbeats sent while the game starts bring no popup.
        StubServer.settings.put("aga.popups", new JSONArray());
        Game.initLoggedIn(game);
        return game;
    }

    /** The stand-in's next heartbeat brings these popups; a minute of play sends it. */
    static <T extends Dialog> T beat(Class<T> shown, JSONObject... popups) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject popup : popups) {
            list.put(popup);
        }
        StubServer.settings.put("aga.popups", list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        T dialog = Game.awaitDialog(shown);
        // Emptied once the dialog shows, so the next heartbeat does not bring the same popups
        // again.
        StubServer.settings.put("aga.popups", new JSONArray());
        return dialog;
    }

    /** Waits until the dialog is gone (the anti-addiction dialogs close 800 ms after dismiss). */
    static void closes(final Dialog dialog) throws Exception {
        // Each poll advances the main looper by a second, which covers the 800 ms close delay.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return !dialog.isShowing();
            }
        });
    }

    /**
     * The first button shows on the negative view and the second on the positive one, as the
     * tests' clicks assume.
     */
    static JSONArray buttons(String first, String firstFunc, String second, String secondFunc) {
        return new JSONArray().put(StubServer.obj("name", first, "func", firstFunc))
                .put(StubServer.obj("name", second, "func", secondFunc));
    }

    static View bubble(WindowManager windows) {
        // Scans every root view Robolectric recorded for this window manager. A bubble is the one
        // holding the banner's positive action; the result is null when none is shown, which is
        // what await polls on.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(Res.id("m4399_ope_id_banner_action_positive")) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The game box app is installed and its udid service answers, as the app does: verification
     * from a popup is for the device the game box knows.
     */
    static void gameBoxGivesUdid(final String udid) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "8.0.0";
        // The game box package counts as installed once the package manager knows it.
        shadowOf(app.getPackageManager()).installPackage(box);
        ITaskBinder service = new ITaskBinder.Stub() {
            // Set by registerCallback; getGameBoxUdId answers through it at once with the given
            // udid.
            private ISdkTaskCallback callback;

            @Override
            public void registerCallback(ISdkTaskCallback callback) {
                this.callback = callback;
            }

            @Override
            public void unregisterCallback(ISdkTaskCallback callback) {
                this.callback = null;
            }

            @Override
            public void getGameBoxUdId() throws RemoteException {
                callback.onGetUdId(udid);
            }
        };
        // Binding with the game box's channel action and package connects to this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter"),
                new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.UdidService"), service.asBinder());
    }
}
