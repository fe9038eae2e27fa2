/*
 * Helpers that act for the player on the SDK's account pages. open waits for the next activity the
 * game starts, builds it as an OperateActivity from that intent, and keeps its controller in
 * pages, so destroyIfFinishing can later drive a page that finished itself. signIn and go find the
 * page's web view by a depth-first search of the window and call its WebViewClient directly.
 * script fetches the JavaScript objects the page registered. Result records the login listener's
 * answer, and last polls the stub server's call log.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/**
 * The player's side of the SDK's account pages in a test: the login page (a web page the SDK opens
 * in its own activity) and its dialogs. A login through it, for tests that need a signed-in user:
 * <pre>
 *     Activity game = Game.launch();
 *     Game.init(game);
 *     LoginPage.Result login = LoginPage.login(game, "alice");   // onLoginFinished(true, 16, alice)
 * </pre>
 */
public final class LoginPage {
    /** The callback the stand-in's login page goes to once the user signed in on it. */
    public static final String CALLBACK = "https://m.sdk-api.example/openapi/oauth-callback.html";

    /**
     * Controllers of the pages built by open, keyed by activity. An entry is removed only when
     * destroyIfFinishing destroys the page, so a page that never finishes stays here.
     */
    private static final Map<Activity, ActivityController<OperateActivity>> pages = new HashMap<>();

    private LoginPage() {
    }

    /** What the game's login listener heard. */
    public static final class Result implements OperateCenter.OnLoginFinishedListener {
        /**
         * success is volatile and written last in onLoginFinished, so once await sees it non-null,
         * code and user are visible too.
         */
        public volatile Boolean success;
        public int code;
        public User user;

        @Override
        public void onLoginFinished(boolean success, int code, User user) {
            this.code = code;
            this.user = user;
            this.success = success;
        }

        /** This listener as the account module's listener, which other modules pass. */
        public AlListener<UserModel> forAccounts() {
            // Maps an account-module result onto onLoginFinished, turning its UserModel into a
            // User. It expects the result to carry data, since toUser is called on it unchecked.
            return new AlListener<UserModel>() {
                @Override
                public void onFinished(AlResult<UserModel> result) {
                    onLoginFinished(result.success(), result.code(), result.data().toUser());
                }
            };
        }

        /**
         * Polls until a success value arrives, then returns this so checks can chain, as in
         * await().code.
         */
        public Result await() throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return success != null;
                }
            });
            return this;
        }
    }

    /** Logs in as the game does, and signs in on the login page as the named user. */
    public static Result login(Activity game, String name) throws Exception {
        Result result = new Result();
        OperateCenter.getInstance().login(game, result);
        // signIn acts on the login page that the login call started, and await then blocks for the
        // listener.
        signIn(open(game), name);
        return result.await();
    }

    /** The SDK page the game activity starts next (login, bind phone ...), created and shown. */
    public static OperateActivity open(final Activity game) throws Exception {
        // A one-slot array lets the poll condition keep the intent it found.
        // getNextStartedActivity removes the intent from the queue, so each open uses up one
        // start.
        final Intent[] next = new Intent[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = Shadows.shadowOf(game).getNextStartedActivity()) != null;
            }
        });
        // setup takes the activity through create, start, resume and visible, so the page is shown
        // as it would be on a device.
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, next[0]).setup();
        pages.put(page.get(), page);
        return page.get();
    }

    /** Takes a page that finished itself through the rest of its life, as the system does. */
    public static void destroyIfFinishing(Activity page) {
        // The idle comes first so that work the page posted, such as its own finish, has run
        // before isFinishing is read.
        Game.idle();
        if (page.isFinishing()) {
            // The page must have come from open, since only those pages have a controller here.
            // Pause, stop and destroy follow the system's order, and the second idle runs whatever
            // the destruction posted.
            pages.remove(page).pause().stop().destroy();
            Game.idle();
        }
    }

    /** What the login page does once the user signed in: it goes to the callback URL. */
    public static void signIn(Activity page, String name) {
        go(page, CALLBACK + "?username=" + name);
    }

    /** Navigates the page's web view to the URL, through its WebViewClient as a page link does. */
    public static void go(Activity page, String url) {
        WebView webView = webView(page.getWindow().getDecorView());
        // Calling shouldOverrideUrlLoading instead of loading the URL makes the SDK's client
        // handle it as it would a link the page follows.
        Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The JavaScript interface the page's scripts reach under the name. */
    public static Object script(Activity page, String name) {
        return script(page.getWindow(), name);
    }

    /** The JavaScript interface the scripts of the page in the window reach under the name. */
    public static Object script(Window window, String name) {
        // Returns the object the SDK registered under that name with addJavascriptInterface.
        // Callers cast it to the type they expect.
        return Shadows.shadowOf(webView(window.getDecorView())).getJavascriptInterface(name);
    }

    /**
     * Depth-first search from the given view. It returns the first WebView in child order, or null
     * if there is none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The last call to the path, once the stand-in got one. */
    public static StubServer.Call last(final String path) throws Exception {
        final StubServer.Call[] found = new StubServer.Call[1];
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The call list is locked while iterated, so an append under the same lock cannot
                // happen during the loop. The loop keeps the last match.
                synchronized (StubServer.calls) {
                    for (StubServer.Call call : StubServer.calls) {
                        if (call.path.equals(path)) {
                            found[0] = call;
                        }
                    }
                }
                // found[0] carries over between polls, so once any match has been seen the wait
                // ends. The returned call is the last match at that poll.
                return found[0] != null;
            }
        });
        return found[0];
    }
}
