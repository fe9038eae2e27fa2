/*
 * Gives the stub server two notices and a reminder setting, then logs in. The notice dialog must
 * open on the first notice's title. Ticking its don't-remind box and then closing it must send
 * both notice ids, joined by a comma and a space, to the close-notice endpoint.
 */
package cn.m4399.operate.account.notice;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.Game;
import cn.m4399.operate.account.LoginPage;
import cn.m4399.operate.support.Res;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void noticesShowAfterLoginAndDontRemindSendsTheirIds() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("notices", new JSONArray()
                .put(StubServer.obj("id", "n1", "title", "Maintenance tonight", "content", "<p>From 2 to 4.</p>"))
                .put(StubServer.obj("id", "n2", "title", "New event", "content", "<p>Starts Friday.</p>")));
        // The reminder setting is put before login, with the notices, so the dialog that login
        // brings up already has it.
        StubServer.settings.put("notices.reminder", 2);
        LoginPage.login(game, "ivan");

        NoticeDialog notice = Game.awaitDialog(NoticeDialog.class);
        assertEquals("Maintenance tonight",
                ((TextView) notice.findViewById(Res.id("m4399_ope_id_atv_notice_title"))).getText().toString());
        // The box is ticked before the close, and the ids are read from the last close-notice call
        // that the close sends.
        Game.click(notice, "m4399_ope_id_cb_select_container");
        Game.click(notice, "m4399_ope_id_base_dialog_iv_close");
        assertEquals("n1, n2", LoginPage.last("/openapiv2/complaint-closeNoticeList.html").param("nid", ""));
    }
}
