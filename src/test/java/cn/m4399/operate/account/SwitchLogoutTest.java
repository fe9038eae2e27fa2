/*
 * Takes one OperateCenter session through init, alice's login, a switch to bob by switchAccount, a
 * second switch to carol that AccountApi starts, a logout, and a fresh login. The volatile fields
 * record what the shared init listener was told. Each step waits on those fields or on a LoginPage
 * result before it asserts. The stub server's recorded calls confirm the state sent at logout and
 * the list of remembered names.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SwitchLogoutTest {
    /**
     * Stays null until init reports; every field here is volatile because Game.await polls it.
     */
    volatile Boolean inited;
    /**
     * Counts logout callbacks; exactly one is expected after center.logout().
     */
    volatile int logouts;
    volatile User switched;
    final OperateCenter.OnInitGlobalListener game = new OperateCenter.OnInitGlobalListener() {
        @Override
        public void onInitFinished(boolean success, User user) {
            inited = success;
        }

        @Override
        public void onSwitchUserAccountFinished(boolean switchAccount, User newAccount) {
            switched = newAccount;
        }

        @Override
        public void onUserAccountLogout(boolean switching) {
            logouts++;
        }
    };

    @Test
    public void switchLogoutAndTheAccountsKeptForTheNextLogin() throws Exception {
        final Activity activity = Game.launch();
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(Game.config(activity));
        center.init(activity, game);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inited != null;
            }
        });
        LoginPage.Result alice = LoginPage.login(activity, "alice");

        LoginPage.Result bob = new LoginPage.Result();
        // The result of the switch goes to bob, not to the init listener; the login page it opens
        // is filled in on the next line.
        center.switchAccount(activity, bob);
        LoginPage.signIn(LoginPage.open(activity), "bob");
        bob.await();
        assertTrue(bob.success);
        assertEquals(16, bob.code);
        assertEquals("bob", center.getCurrentAccount().getName());

        // A switch other modules start (the anti-addiction prompts) also tells the game's init listener.
        LoginPage.Result carol = new LoginPage.Result();
        // Passes 21 unchanged. The test checks only the visible effect: carol's switch also
        // reaches onSwitchUserAccountFinished.
        AccountApi.loginQuick(activity, 21, carol.forAccounts());
        LoginPage.signIn(LoginPage.open(activity), "carol");
        assertEquals(16, carol.await().code);
        assertEquals("carol", switched.getName());

        center.logout();
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logouts == 1;
            }
        });
        assertFalse(center.isLogin());
        // After logout, getCurrentAccount still returns an account, but its uid is empty.
        assertEquals("", center.getCurrentAccount().getUid());
        StubServer.Call out = LoginPage.last("/openapiv2/oauth-out.html");
        // The logout call carries the state of the account that was logged in last, carol's, not
        // alice's.
        assertEquals(carol.user.getState(), out.param("state", ""));

        // The next login sends the names that logged in here, newest first, for the login page.
        LoginPage.Result again = new LoginPage.Result();
        center.login(activity, again);
        OperateActivity page = LoginPage.open(activity);
        // Read from the oauth call that opening the page made; the list has no spaces and runs
        // carol, bob, alice.
        assertEquals("carol,bob,alice", LoginPage.last("/openapiv2/oauth.html").param("usernames", ""));
        LoginPage.signIn(page, "alice");
        assertEquals(alice.user.getUid(), again.await().user.getUid());
    }
}
