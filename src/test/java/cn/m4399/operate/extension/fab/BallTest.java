package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.m4399.operate.Center;
import cn.m4399.operate.Game;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.CouponVerifyDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BallTest {

    private static FloatingBall ball(Activity game) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            if (v instanceof FloatingBall) {
                return (FloatingBall) v;
            }
        }
        return null;
    }

    @Test
    public void ballOpensUserCenter() throws Exception {
        Activity game = Game.launch();
        StubServer.settings.put("switch.assist", true);
        Game.initLoggedIn(game);

        OperateCenter.getInstance().showBall(game);
        Center.later(4000);
        FloatingBall ball = ball(game);
        assertNotNull(ball);

        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Center.later(1000);
        UserCenterDialog center = Game.awaitDialog(UserCenterDialog.class);

        // What the user-centre page asks of the SDK through its bridge.
        UserCenterJsInterface bridge = (UserCenterJsInterface) Center.js(center, "opeNativeApi");
        // The player (uid and token), for the page on the site the user centre opened; once the
        // page has gone on to another site, nothing. Robolectric's WebView loads nothing, so the
        // page starting is told to the SDK's client, as the WebView does.
        WebView page = (WebView) center.findViewById(Res.id("m4399_native_webview"));
        WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
        client.onPageStarted(page, ((AlWebView) center.findViewById(Res.id("m4399_webview_parent"))).getEntryUrl(), null);
        JSONObject user = new JSONObject(bridge.user());
        assertEquals(SdkProvider.getInstance().getUser().uid, user.getString("uid"));
        assertEquals(SdkProvider.getInstance().getUser().accessToken, user.getString("accessToken"));
        client.onPageStarted(page, "https://elsewhere.example/page.html", null);
        assertEquals("", bridge.user());

        bridge.openBindPhone("Bind phone", "https://m.api.example/usercenter/phone.html", false);
        Game.awaitDialog(BindPhoneDialog.class);
        bridge.openChangePassword("Password", "https://m.api.example/usercenter/password.html", false);
        Game.awaitDialog(ChangePasswordDialog.class);
        bridge.openCancelAccount("Cancel account", "https://m.api.example/usercenter/cancel.html", false);
        Game.awaitDialog(CancelAccountHtmlDialog.class);
        bridge.bindPhone("Verify", "Bind a phone to use the coupon", "Bind", "https://m.api.example/usercenter/phone.html", true);
        Game.awaitDialog(CouponVerifyDialog.class);
        // Face verification from the settings page: the server's status, whose button does its func.
        bridge.faceVerify();
        FVBaseDialog verify = Game.awaitDialog(FVBaseDialog.class);
        Game.click(verify, "m4399_id_tv_negative");
        assertFalse(verify.isShowing());

        // The page closes the user centre itself: the ball comes back, as after the back key.
        bridge.dismiss();
        Center.later(1000);
        assertFalse(center.isShowing());
        assertNotNull(ball(game));
    }
}
