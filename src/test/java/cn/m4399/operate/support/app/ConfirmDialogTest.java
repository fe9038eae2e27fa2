/*
 * Builds a ConfirmDialog the way the SDK does. An AbsDialog.Builder supplies the title and two
 * buttons, and the message is passed on its own. The test checks the texts shown, then clicks both
 * buttons. Each listener appends the dialog it was given and a label with the button constant, so
 * one list shows both which listener ran and what it received, in order.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.Game;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.support.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * A confirm dialog as the SDK builds one: its title and message shown, and each of its buttons
 * reaching its own listener with the dialog and the button it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void buttonsReachTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is configured and started first; the dialog's ids and strings are all looked up
        // through Res.
        SdkInitializer initializer = SdkInitializer.getInstance();
        initializer.setConfig(Game.config(activity));
        initializer.start(activity);

        // Each click adds two entries, the dialog and then a label, so two clicks give four
        // entries in click order.
        final List<Object> clicks = new ArrayList<>();
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(dialog);
                clicks.add("cancel " + which);
            }
        };
        DialogInterface.OnClickListener goOn = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(dialog);
                clicks.add("go on " + which);
            }
        };
        // The negative button takes a string resource id and the positive one a literal, so both
        // kinds of label are covered.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .title("Leave the game?")
                .negativeButton(Res.string("m4399_action_cancel"), cancel)
                .positiveButton("Leave", goOn), "Your progress is saved.");
        dialog.show();

        assertEquals("Leave the game?", text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals("Your progress is saved.", text(dialog, "m4399_component_tv_message"));
        // This text is the m4399_action_cancel resource given to the negative button.
        assertEquals("Cancel", text(dialog, "m4399_id_tv_negative"));
        assertEquals("Leave", text(dialog, "m4399_id_tv_positive"));

        // Negative first, then positive, which fixes the order the assertions below rely on.
        dialog.findViewById(Res.id("m4399_id_tv_negative")).performClick();
        dialog.findViewById(Res.id("m4399_id_tv_positive")).performClick();
        assertEquals(4, clicks.size());
        assertSame(dialog, clicks.get(0));
        // which carries the framework's BUTTON_NEGATIVE constant, not a position.
        assertEquals("cancel " + DialogInterface.BUTTON_NEGATIVE, clicks.get(1));
        assertSame(dialog, clicks.get(2));
        assertEquals("go on " + DialogInterface.BUTTON_POSITIVE, clicks.get(3));
        // The actions row stays visible because both buttons were set.
        assertEquals(View.VISIBLE, dialog.findViewById(Res.id("m4399_id_dialog_actions_container")).getVisibility());
    }

    /**
     * Assumes the id names a TextView; any other view would fail the cast.
     */
    private static String text(ConfirmDialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }
}
