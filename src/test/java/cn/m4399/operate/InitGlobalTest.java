/*
 * Checks that starting the SDK through OperateFacade.initGlobal, after the config is set on
 * OperateCenter, still reports the end of initialisation to the listener it was given.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;

/** A game that starts the SDK through OperateFacade, not OperateCenter.init, hears its end too. */
@RunWith(RobolectricTestRunner.class)
public class InitGlobalTest {

    @Test
    public void initGlobalTellsItsListener() throws Exception {
        Activity activity = Game.launch();
        OperateConfig config = Game.config(activity);
        OperateCenter.getInstance().setConfig(config);
        final Game.Init init = new Game.Init();
        OperateFacade.initGlobal(activity, config, init);
        Game.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null success means initialisation has not ended yet; the assertion below would
                // fail on unboxing null instead of on the value.
                return init.success != null;
            }
        });
        assertFalse(init.success);
    }
}
