/*
 * Robolectric tests for the activation gate that init applies to a saved signed-in user, driven by
 * StubServer settings. initWithGate switches the gate on in a mode, saves a user and starts init,
 * leaving its result pending. Each test then waits for the dialog that mode shows and acts on it:
 * mode 1 shows an account-not-activated message and mode 2 a code-entry field. Closing either
 * dialog ends init as failed. lastCall finds the latest recorded request to a path, and its null
 * result also shows when the check was never sent.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

import cn.m4399.operate.support.Res;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The exclusive channel's activation gate after sign-in; its server (a licence check) always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void refusedAccountStaysBehindTheInterceptDialog() throws Exception {
        Activity activity = Game.launch();
        Game.Init init = initWithGate(activity, 1);
        Dialog dialog = Game.awaitDialog(ActivationDialog.class);
        assertEquals("This account is not activated for the game.",
                ((TextView) dialog.findViewById(Res.id("m4399_ope_id_tv_message"))).getText().toString());
        // The latest gate check sent to the stub server must carry this state parameter.
        assertEquals("state-10001", lastCall("/openapiv2/dujia-check.html").param("state", ""));

        // Closing it gives up: the user is signed out and the init ends without one.
        Game.click(dialog, "m4399_ope_id_ib_close");
        assertFalse(dialog.isShowing());
        // success is false rather than null, so the init listener was called and reported a
        // failure.
        assertFalse(init.success);
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void refusedCdKeyKeepsTheDialog() throws Exception {
        Activity activity = Game.launch();
        Game.Init init = initWithGate(activity, 2);
        Dialog dialog = Game.awaitDialog(EaActivation.CdkDialog.class);
        assertEquals("Activation code",
                ((TextView) dialog.findViewById(Res.id("m4399_ea_id_tv_code_label"))).getText().toString());

        // A code on the clipboard: a long press on the field offers it, a tap on the offer fills it in.
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "ABCD1234"));
        TextView input = (TextView) dialog.findViewById(Res.id("m4399_ea_id_et_cdk"));
        // The long press shows the paste offer in a window of its own, so it is searched for among
        // the window manager's views and not inside the dialog.
        input.performLongClick();
        View offer = null;
        ShadowWindowManagerImpl windows = Shadow.extract(input.getContext().getSystemService(Context.WINDOW_SERVICE));
        // If several views carry the id, the last one found is used; if none does, offer stays
        // null and the click below throws.
        for (View view : windows.getViews()) {
            if (view.getId() == Res.id("m4399_ea_id_paste_cdk_text")) {
                offer = view;
            }
        }
        offer.performClick();
        assertEquals("ABCD1234", input.getText().toString());
        Game.click(dialog, "m4399_ope_id_btn_ok");
        // The refusal arrives asynchronously, so the test waits for any toast before reading its
        // text.
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("Invalid activation code: ABCD1234", ShadowToast.getTextOfLatestToast());
        // A refused code keeps the dialog open and leaves init pending (null), so the player can
        // try another code.
        assertTrue(dialog.isShowing());
        assertNull(init.success);

        Game.click(dialog, "m4399_ope_id_ib_close");
        // Only closing the dialog ends the init, and it ends as a failure.
        assertFalse(init.success);
    }

    @Test
    public void withTheSwitchOffPlayGoesOn() throws Exception {
        Activity activity = Game.launch();
        StubServer.settings.put("activation.check", false);
        // Cleared just before init, so only requests made by this init can be found below.
        StubServer.calls.clear();
        assertTrue(Game.initLoggedIn(activity).success);
        assertNull(lastCall("/openapiv2/dujia-check.html"));
    }

    /** Inits with a saved user and the gate switched on in the given mode; the init does not finish. */
    private static Game.Init initWithGate(Activity activity, int mode) throws Exception {
        StubServer.settings.put("activation.check", true);
        StubServer.settings.put("activation.mode", mode);
        // The saved user lets init sign in without a login page, which is the path that reaches
        // the gate.
        Game.saveSignedInUser(activity);
        OperateCenter.getInstance().setConfig(Game.config(activity));
        Game.Init init = new Game.Init();
        OperateCenter.getInstance().init(activity, init);
        return init;
    }

    private static StubServer.Call lastCall(String path) {
        StubServer.Call last = null;
        // Iterates under the list's own lock, so it does not run alongside a synchronized append
        // to the same list.
        synchronized (StubServer.calls) {
            for (StubServer.Call call : StubServer.calls) {
                if (call.path.equals(path)) {
                    last = call;
                }
            }
        }
        return last;
    }
}
