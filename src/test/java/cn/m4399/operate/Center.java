/*
 * Gives the user-centre tests control over what Robolectric fakes: time on the paused main looper,
 * the packages and intent targets the package manager reports, the activities the SDK starts and
 * the JavaScript objects its WebViews expose. Views are found by resource name through Res, so the
 * tests use the same names as the SDK's layouts. No state is kept here; each call works on the
 * current Robolectric environment.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.m4399.operate.support.Res;

/**
 * The user-centre tests' side: the looper's clock running on, the game box app installed, the
 * pages the SDK starts, and what their web pages reach.
 */
public final class Center {
    private Center() {
    }

    /**
     * Lets the main looper's clock run on for that long, so what the SDK posted with a delay runs:
     * a message at a time with a millisecond between them, as on a device, and on until nothing is
     * due. The floating ball animates by re-posting itself, which idle() or idleFor() (all that is
     * due at a standing clock) would run forever.
     */
    public static void later(long millis) throws InterruptedException {
        ShadowPausedLooper looper = (ShadowPausedLooper) Shadows.shadowOf(Looper.getMainLooper());
        // end is fixed before the loop while the loop moves the clock itself, so millis is
        // simulated time: later(100) with nothing posted takes seven 16 ms idle steps.
        long end = SystemClock.uptimeMillis() + millis;
        // Goes on past end while tasks are due, so work posted near the end still runs; the loop
        // stops only once the looper is idle after end.
        while (SystemClock.uptimeMillis() < end || !looper.isIdle()) {
            if (looper.isIdle()) {
                // The short real sleep lets background threads post work before the clock jumps a
                // 16 ms frame.
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            } else {
                // One task at a time, with the clock moved 1 ms after each, so a task that
                // re-posts itself at once cannot hold the clock still.
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
        }
    }

    /** The object a dialog's page reaches under that name (its WebView's JavaScript interface). */
    public static Object js(Dialog dialog, String name) {
        WebView page = (WebView) dialog.findViewById(Res.id("m4399_native_webview"));
        // Gives null when no interface was added under that name.
        return Shadows.shadowOf(page).getJavascriptInterface(name);
    }

    /**
     * Installs the game box app: its package in that version, with a page for each action (the
     * app answers those intents).
     */
    public static void installGameBox(String version, String... actions) {
        String box = "com.m4399.gamecenter";
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = box;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = box;
        pm.installPackage(info);
        for (String action : actions) {
            // Each action gets its own activity named from the action's hash code, so two actions
            // share a component only if their hashes are equal.
            ComponentName page = new ComponentName(box, box + ".Page" + action.hashCode());
            pm.addActivityIfNotPresent(page);
            IntentFilter filter = new IntentFilter(action);
            // An intent matches only if the filter holds every category the intent carries, so
            // with both the action resolves for plain starts, which add DEFAULT, and for
            // launcher-style intents.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(page, filter);
        }
    }

    /** The object an SDK page's web page reaches under that name, in a page activity. */
    public static Object js(Activity page, String name) {
        WebView web = page.findViewById(Res.id("m4399_native_webview"));
        return Shadows.shadowOf(web).getJavascriptInterface(name);
    }

    /** Waits for the activity the given one starts next and brings it up, as the system does. */
    public static <A extends Activity> A next(final Activity from, Class<A> type) throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only peeks, so the intent stays queued for getNextStartedActivity below.
                return Shadows.shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        // setup() drives the activity through creation and resume, so the returned page is already
        // up, as after a real start.
        return Robolectric.buildActivity(type, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The view of a dialog by its resource name. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Dialog dialog, String id) {
        // The cast is not checked here: a mismatched V fails with ClassCastException at the
        // caller's assignment, and an unknown id gives null.
        return (V) dialog.findViewById(Res.id(id));
    }
}
