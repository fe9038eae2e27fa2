/*
 * Checks failover and recovery for the SDK's main domain group, using two StubServer routes on the
 * primary host. One always answers 500; the other, the check url, answers 502 while a flag is set.
 * host() reads which domain a request would actually use, so each step is asserted through the
 * request path. The hour is run on the main looper's clock, and anHourLater waits until the
 * cycle's restoreAt changes, which marks the check's answer as handled. A fresh DomainRecovery
 * registered with the same group and directory reads the saved record, showing that the primary
 * stays restored across a restart.
 */
package cn.m4399.operate.support.network.toolbox;

import android.app.Activity;
import android.os.Looper;

import cn.m4399.operate.Game;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's main domain group (as SdkInitializer registers it): three failed answers switch its
 * requests to the backup; an hour later the check url is asked, and the primary comes back only
 * when it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainRecoveryTest {
    private static final String MAIN = "sdk-main.example", BACKUP = "sdk-backup.example";
    private static final String API = "https://" + MAIN + "/test/broken";

    /**
     * Builds the url through Request so the current domain mapping is applied, then keeps only the
     * host part.
     */
    private static String host() {
        return Request.get().api(API).url().replaceFirst("https://([^/]+)/.*", "$1");
    }

    /**
     * Every call to the broken route answers 500, which arrives as 186. Each call waits for its
     * own result, so failures are counted one at a time.
     */
    private static void fail() throws Exception {
        final List<AlResult<JSONModel>> results = new ArrayList<>();
        Request.get().api(API).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                results.add(result);
            }
        });
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(186, results.get(0).code());
    }

    /** Lets the hour pass, and waits until the answer of the check the SDK then makes is handled. */
    private static void anHourLater() throws Exception {
        // cycles[0] is taken to be the main group that SdkInitializer registers. restoreAt is read
        // before the clock moves, so any change afterwards shows the check's answer was handled.
        final DomainRecovery.DomainCycle cycle = NetworkContext.recovery().cycles[0];
        final long restoreAt = cycle.restoreAt;
        // Moves the main looper's clock on by TTL_MS, which lets the scheduled check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DomainRecovery.DomainCycle.TTL_MS));
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cycle.restoreAt != restoreAt;
            }
        });
    }

    @Test
    public void switchesAfterThreeFailuresAndRestoresAfterCheck() throws Exception {
        StubServer.route(MAIN + "/test/broken", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                throw new StubServer.Status(500);
            }
        });
        StubServer.route(MAIN + "/resource/openapiv2/check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                // While the flag is set the check fails with 502; otherwise it answers with an ok
                // envelope.
                if (StubServer.flag("test.main_down")) {
                    throw new StubServer.Status(502);
                }
                return StubServer.ok(null);
            }
        });
        Activity activity = Game.launch();
        SdkInitializer initializer = SdkInitializer.getInstance();
        initializer.setConfig(Game.config(activity));
        initializer.start(activity);

        // Two failures are not enough: requests still go to the primary.
        fail();
        fail();
        assertEquals(MAIN, host());
        // The third failure moves requests to the backup.
        fail();
        assertEquals(BACKUP, host());

        StubServer.settings.put("test.main_down", true);
        // restoreAt changes even though the check failed, and requests stay on the backup.
        anHourLater();
        assertEquals(BACKUP, host());
        StubServer.settings.put("test.main_down", false);
        // Once the check answers, the primary is used again.
        anHourLater();
        assertEquals(MAIN, host());

        // A restart reads the record of the domains in use: the primary is back.
        DomainRecovery restarted = new DomainRecovery();
        // The same group, check url and directory as the SDK's, so the new instance reads the same
        // record. The listener is empty because no change is expected.
        restarted.register(new String[][]{{MAIN, BACKUP}}, new String[]{"https://" + MAIN + "/resource/openapiv2/check.html"},
                AlContext.options().mainDir(), new DomainRecovery.Listener() {
                    @Override
                    public void onChanged(String oldDomain, String newDomain) {
                    }
                });
        // lookup returns the url unchanged, which means the primary domain is in use.
        assertEquals(API, restarted.lookup(API));
    }
}
