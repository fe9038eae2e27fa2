/*
 * Runs a single-login cycle against the stub server. A first launch logs alice in. A second
 * launch, with a newer agreement in force, must show the agreement dialog before init reports
 * alice. The server's last agree call must carry v2 and alice's uid. A logout then raises an
 * intercept prompt that stays until bob signs in through the login page. Started hands the init
 * result to the test thread: it polls a volatile field that the listener sets.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A saved user's login at start-up asks for the login agreement in force; a single-login game
 * keeps the player at the login prompt while nobody is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleLoginTest {

    @Test
    public void savedUserAgreesToTheNewAgreementAndLogoutKeepsThePlayerAtTheLoginPrompt() throws Exception {
        StubServer.start();
        StubServer.settings.put("login.single", true);
        Activity first = Game.launch();
        Game.init(first);
        LoginPage.Result alice = LoginPage.login(first, "alice");

        // The game starts again with alice saved, while a new agreement is in force.
        StubServer.settings.put("login.protocol", "v2");
        Activity game = Game.launch();
        Started started = new Started();
        // The second start calls OperateCenter directly, not Game.init, so that the Started
        // listener can capture the user that init reports.
        OperateCenter.getInstance().setConfig(Game.config(game));
        OperateCenter.getInstance().init(game, started);
        Dialog agreement = Game.awaitDialog(type("ProtocolManager$AgreementDialog"));
        Game.click(agreement, "m4399_id_tv_positive");
        // await unboxes the reported result, so a failed init makes this assertion fail rather
        // than the wait.
        assertTrue(started.await());
        assertEquals(alice.user.getUid(), started.user.getUid());
        StubServer.Call agreed = LoginPage.last("/openapiv2/protocol-agree.html");
        assertEquals("v2", agreed.param("protocol", ""));
        assertEquals(alice.user.getUid(), agreed.param("uid", ""));

        // The positive button of the intercept prompt leads to a login page, which is then opened
        // and signed in as bob.
        OperateCenter.getInstance().logout();
        Dialog prompt = Game.awaitDialog(type("LoginInterceptHelper$InterceptDialog"));
        Game.click(prompt, "m4399_id_tv_positive");
        LoginPage.signIn(LoginPage.open(game), "bob");
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OperateCenter.getInstance().isLogin();
            }
        });
        // Bob's login must close the prompt without any further click; the wait on isLogin comes
        // first so this check does not race the login.
        assertFalse(prompt.isShowing());
        assertEquals("bob", OperateCenter.getInstance().getCurrentAccount().getName());
    }

    /**
     * Loads a dialog class of the account package by its binary name, such as Outer$Inner, so the
     * test can wait on nested dialog types; a wrong name throws ClassNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static Class<Dialog> type(String name) throws Exception {
        return (Class<Dialog>) Class.forName("cn.m4399.operate.account." + name);
    }

    static class Started implements OperateCenter.OnInitGlobalListener {
        /**
         * Null until onInitFinished runs; it is volatile because Game.await polls it from the
         * test.
         */
        volatile Boolean success;
        User user;

        @Override
        public void onInitFinished(boolean success, User user) {
            // user is written before the volatile success, so a poller that sees success as
            // non-null also sees user.
            this.user = user;
            this.success = success;
        }

        @Override
        public void onSwitchUserAccountFinished(boolean switchAccount, User newAccount) {
        }

        @Override
        public void onUserAccountLogout(boolean switching) {
        }

        /**
         * Waits until init has reported, then returns its success flag.
         */
        boolean await() throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return success != null;
                }
            });
            return success;
        }
    }
}
