/*
 * Entry points for loading the Operate implementation and tracking calls into it. initOperate
 * loads through the LoadStrategy named in PublicSetting, which defaults to External. On success it
 * sets a DLLProviderImpl on the DLLImplApk singleton and posts a loaded event on XBus. The
 * onInvokeStart/onInvokeEnd pair wraps each API call in a DLLTrack, which is reported only when
 * the implementation runs in External mode.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.main.DLLProviderImpl;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.xbus.XBus;

public class DLL {
    /**
     * DLLTrack also uses this logger for its report requests.
     */
    static JULLogger LOG = JUL.getLogger("DLL");
    private static final String STRATEGY_KEY = "key_dll_strategy";

    public static boolean prefBuiltinImpl() {
        String strategy = PublicSetting.get(STRATEGY_KEY, LoadStrategy.External.name());
        // Only an exact match with the Builtin name returns true; an unset key falls back to
        // External and returns false.
        return LoadStrategy.Builtin.name().equals(strategy);
    }

    public static void initOperate(final Activity hold) {
        final long startTime = System.currentTimeMillis();
        LOG.v("----------- init Operate DLL ------------");

        // Skips loading when an implementation object is already set, so repeated calls only log.
        if (DLLImplApk.singleton().getImplObject(IOperate.class) == null) {
            loadByStrategy(hold, new AlProgress<DLLImplApk>() {
                @Override
                public void onFinished(AlResult<DLLImplApk> result) {
                    LOG.v("[DLL] DLL init consumed: {0}(ms), result: {1}",
                            System.currentTimeMillis() - startTime, result);

                    if (result.success()) {
                        result.data().setProvider(new DLLProviderImpl());
                        XBus.singleton().post(DLLEvent.loaded());
                    }
                }
            });
        } else {
            LOG.v("+++++++++++ Operate DLL had initialized already +++++++++++");
        }
    }

    public static DLLTrack onInvokeStart(String func) {
        return DLLTrack.startInvokeApi(DLLImplApk.singleton().getTrackId()).param("func", func);
    }

    public static void onInvokeEnd(DLLTrack track, String func, Throwable error) {
        LOG.e("invoke api method \'\'{0}\'\' error", func);
        LOG.e(error.getMessage(), error);
        // Turns the error into a failed AlResult carrying its message, then reports through the
        // overload below.
        onInvokeEnd(track, new AlResult(3, false, error.getMessage()));
    }

    public static void onInvokeEnd(DLLTrack track, AlResult<?> result) {
        if (DLLImplApk.singleton().isExternalMode()) {
            track.end(result);
        }
    }

    private static void loadByStrategy(Context ctx, AlProgress<DLLImplApk> progress) {
        String strategy = PublicSetting.get(STRATEGY_KEY, LoadStrategy.External.name());
        LOG.v("Use strategy {0}", strategy);
        // A stored value that names no LoadStrategy constant makes valueOf throw
        // IllegalArgumentException.
        LoadStrategy.valueOf(strategy).load(ctx, progress);
    }
}
