package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CodeTest {
    private final Object[] answer = new Object[2];
    private final OpeResultListener listener = new OpeResultListener() {
        @Override
        public void onResult(int code, String msg) {
            answer[0] = code;
            answer[1] = msg;
        }
    };

    private int await() throws Exception {
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        int code = (Integer) answer[0];
        answer[0] = null;
        return code;
    }

    @Test
    public void activityAndGiftCodes() throws Exception {
        Activity game = Game.launch();
        Game.init(game);
        StubServer.settings.put("codes.A1", Collections.singleton("SPRING"));
        OperateCenter.useActivityCode("A1", "SPRING", listener);
        assertEquals(0, await());
        OperateCenter.useGiftCode("G7", "SPRING", listener);
        assertEquals(10002, await());
        assertEquals("Code SPRING is not valid", answer[1]);
        // The SDK sends an empty code as it is; the server's verdict comes back.
        OperateCenter.useGiftCode("G7", "", listener);
        assertEquals(10001, await());
    }
}
