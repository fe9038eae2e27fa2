/*
 * Each constant loads the Operate implementation and reports it through an AlProgress. External
 * forwards to Builtin, so both end with the same builtin instance.
 */
package cn.m4399.operate.dll;

import android.content.Context;

import cn.m4399.operate.BuildConfig;
import cn.m4399.operate.main.QuitGame;
import cn.m4399.operate.support.AlProgress;
import cn.m4399.operate.support.AlResult;

import java.util.UUID;

/**
 * How the Operate implementation is loaded; the name is what is stored under "key_dll_strategy".
 */
public enum LoadStrategy {
    /**
     * An implementation apk published apart from the SDK. This SDK names no source for one, so
     * the builtin implementation is loaded instead.
     */
    External {
        @Override
        public void load(Context ctx, AlProgress<DLLImplApk> progress) {
            DLL.LOG.v("No external Operate implementation, use the builtin one");
            Builtin.load(ctx, progress);
        }
    },
    /**
     * The implementation in the SDK itself, served from the host's own class loader and
     * resources.
     */
    Builtin {
        @Override
        public void load(Context ctx, AlProgress<DLLImplApk> progress) {
            progress.onStart();
            DLLImplApk impl = DLLImplApk.singleton().supply(ctx);
            // The instance is stamped with the constant's name, which is "Builtin" even when
            // External delegated. It also gets the SDK build version, a fresh random id on every
            // load and a new QuitGame.
            impl.setImplInfo(name(), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                    UUID.randomUUID().toString(), new QuitGame());
            // onStart and onFinished are both called before load returns, on the caller's thread,
            // and the result is always a success.
            progress.onFinished(new AlResult<>(AlResult.SUCCESS, true, "success", impl));
        }
    };

    public abstract void load(Context ctx, AlProgress<DLLImplApk> progress);
}
