/*
 * Redeems activity and gift codes against the stub server, whose codes.A1 setting makes SPRING the
 * only known code for activity A1. The valid activity code gives 0; the same code for gift G7,
 * which has no codes, gives 10002 with a message, and an empty gift code gives 10001.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CodeTest {
    @Test
    public void activityAndGiftCodes() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("codes.A1", Collections.singleton("SPRING"));
        Game.Heard activity = new Game.Heard(), gift = new Game.Heard(), empty = new Game.Heard();
        OperateCenter.useActivityCode("A1", "SPRING", activity);
        assertEquals(0, (int) activity.await().code);
        OperateCenter.useGiftCode("G7", "SPRING", gift);
        // The refusal's message comes back in gift.message alongside the code.
        assertEquals(10002, (int) gift.await().code);
        assertEquals("Code SPRING is not valid", gift.message);
        // The SDK sends an empty code as it is; the server's verdict comes back.
        OperateCenter.useGiftCode("G7", "", empty);
        assertEquals(10001, (int) empty.await().code);
    }
}
