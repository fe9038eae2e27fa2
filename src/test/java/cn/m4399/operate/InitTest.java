package cn.m4399.operate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void withoutSavedUserEndsNotLoggedIn() throws Exception {
        Game.Init init = Game.init(Game.launch());
        assertFalse(init.success);
        assertEquals("", init.user.getUid());
        assertEquals("3.18.0.682", OperateCenter.getVersion());
    }
}
