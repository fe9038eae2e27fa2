/*
 * Declares native command entry points; cmd and exec take an argument array and an optional
 * filename, with Java wrappers passing null for the filename, while cancel and waitFor take an int
 * state id.
 */
package cn.m4399.operate.ffmpeg;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Ffmpeg {
    @Deprecated
    public static int executeDeprecated(@NonNull String[] commands) {
        return cmd(commands, null);
    }

    @Deprecated
    @Keep
    public static native int cmd(@NonNull String[] commands, @Nullable String filename);

    public static int execute(@NonNull String[] commands) {
        return exec(commands, null);
    }

    @Keep
    public static native int exec(@NonNull String[] commands, @Nullable String filename);

    @Keep
    public static native void cancel(int stateId);

    @Keep
    public static native int waitFor(int stateId);
}
