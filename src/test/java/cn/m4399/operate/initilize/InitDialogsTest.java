/*
 * Starts init with debug on while StubServer offers an upgrade to version code 2 and reports
 * maintenance, then answers each dialog as it appears. Each dialog is found by a view id it
 * contains. The issues list has one row, for the debug state. The upgrade dialog offers "next
 * time". The maintenance page is a web view whose opeNativeApi bridge is called by reflection.
 * init.success stays null while any dialog is open and becomes false only after the maintenance
 * page is dismissed.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dialogs of the start-up, in turn: SDK lint issues, the upgrade offer, then maintenance. */
@RunWith(RobolectricTestRunner.class)
public class InitDialogsTest {

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void issuesUpgradeAndMaintenanceShowThenInitEnds() throws Exception {
        Activity activity = Game.launch();
        StubServer.settings.put("switch.update", true);
        // With switch.update on, a server version code of 2 and an apk payload, the upgrade dialog
        // follows the issues dialog.
        StubServer.settings.put("game.version_code", 2);
        StubServer.settings.put("upgrade.apk", "the next build".getBytes(StandardCharsets.UTF_8));
        StubServer.settings.put("switch.maintain", true);
        final Game.Init init = new Game.Init();
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(activity)
                .setGameKey(Game.GAME_KEY).setDebugEnabled(true).build());
        OperateCenter.getInstance().init(activity, init);

        Dialog issues = Game.awaitDialog("m4399_ope_init_issues_container");
        assertEquals("SDK integration issues", text(issues, "m4399_id_tv_dialog_title"));
        assertEquals("The SDK found these problems in the game's setup:", text(issues, "m4399_ope_lint_issues_message"));
        LinearLayout rows = issues.findViewById(Res.id("m4399_ope_init_issues_container"));
        assertEquals(1, rows.getChildCount());
        assertEquals(Res.getString(Res.string("m4399_ope_init_issue_debug_state_subject")),
                ((TextView) rows.getChildAt(0)).getText().toString());
        // The positive button closes the issues dialog, and only then does the upgrade dialog
        // come.
        Game.click(issues, "m4399_id_tv_positive");
        assertFalse(issues.isShowing());

        Dialog upgrade = Game.awaitDialog("m4399_ope_upd_tv_message");
        assertEquals("Bug fixes and improvements.", text(upgrade, "m4399_ope_upd_tv_message"));
        assertEquals(Res.getString(Res.string("m4399_ope_upd_action_next_time")), text(upgrade, "m4399_id_tv_negative"));
        assertTrue(init.success == null);
        // Taking "next time" skips the upgrade, and init goes on to the maintenance page.
        Game.click(upgrade, "m4399_id_tv_negative");

        Dialog maintenance = Game.awaitDialog("m4399_native_webview");
        ShadowWebView page = Shadows.shadowOf((WebView) maintenance.findViewById(Res.id("m4399_native_webview")));
        assertEquals("https://m.4399api.com/maintain.html", page.getLastLoadedUrl());
        Object bridge = page.getJavascriptInterface("opeNativeApi");
        // The bridge's methods are reached by reflection because its class is not imported here;
        // cancelable must return false.
        assertEquals(false, bridge.getClass().getMethod("cancelable").invoke(bridge));
        assertTrue(init.success == null);
        bridge.getClass().getMethod("dismissDialog").invoke(bridge);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return init.success != null;
            }
        });
        assertFalse(maintenance.isShowing());
        // After maintenance, init ends with success false, not true.
        assertFalse(init.success);
    }
}
