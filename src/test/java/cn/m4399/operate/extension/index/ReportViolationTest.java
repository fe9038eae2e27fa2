/*
 * Tests the violation report flow. reportViolation opens a dialog whose web page reads the role
 * map and the game key through the reportViolationNatives bridge. The customer-service icon only
 * becomes visible later, so the test waits for it before clicking. The click starts an
 * OperateActivity, and that page's feedback call starts another. Finally, onCommitSuccess on the
 * CommitComplaintsSuccess bridge closes the report dialog, which the test also waits for.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceJs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportViolationTest {

    @Test
    public void reportAndCustomerService() throws Exception {
        Activity game = Game.launch();
        Game.initLoggedIn(game);
        // These role properties are passed to reportViolation and should reach the page unchanged.
        Map<String, String> role = new HashMap<>();
        role.put("role_name", "Knight");
        role.put("server", "S1");

        OperateCenter.getInstance().reportViolation(game, role);
        final ReportViolationDialog report = Game.awaitDialog(ReportViolationDialog.class);
        WebView page = Center.view(report, "m4399_native_webview");
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("https://m.4399api.com/complaint/report.html"));
        // The form reads the game's properties.
        JSONObject arg = new JSONObject(((ReportViolationDialog) Center.js(report, "reportViolationNatives")).arg());
        assertEquals("Knight", arg.getString("role_name"));
        assertEquals(Game.GAME_KEY, arg.getString("game_key"));

        // The customer service icon shows once the conf names the service; it opens its page.
        final View service = Center.view(report, "m4399_ope_id_iv_service");
        // The test waits for visibility first so the click does not land on a hidden icon.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getVisibility() == View.VISIBLE;
            }
        });
        service.performClick();
        OperateActivity customer = Center.next(game, OperateActivity.class);
        // The page's feedback button opens the feedback page.
        ((CustomerServiceJs) Center.js(customer, "opeNativeApi")).startFeedback();
        OperateActivity feedback = Center.next(customer, OperateActivity.class);
        assertTrue(Shadows.shadowOf((WebView) feedback.findViewById(cn.m4399.operate.support.Res.id("m4399_native_webview")))
                .getLastLoadedUrl().startsWith("https://m.4399api.com/complaint/feedback.html"));

        // The report is sent: the form closes.
        ((ReportViolationDialog) Center.js(report, "CommitComplaintsSuccess")).onCommitSuccess();
        // The dialog closes after the success call rather than at once, so the test waits before
        // asserting.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !report.isShowing();
            }
        });
        assertFalse(report.isShowing());
    }
}
