/*
 * Records crashes whose stack trace mentions the SDK package as files and uploads records left
 * from earlier runs. init creates the crash directory and installs an instance as the default
 * uncaught-exception handler, wrapping the previous one; outside debug builds it also starts
 * CrashReportUploader on that directory. On a crash, uncaughtException writes device, app, SDK and
 * user details plus the trace to a timestamp-named .crash file. It then passes the crash on to the
 * previous handler, if there was one.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class CrashInterceptor implements Thread.UncaughtExceptionHandler {
    /**
     * Suffix shared with CrashReportUploader, which uploads only files ending with it.
     */
    static final String CRASH_SUFFIX = ".crash";
    private static final String SDK_PACKAGE = "cn.m4399";
    private static final String REPORT_URL =
        "https://report.example/openapiv2/report-index.html";

    /**
     * Static, so it is computed once and reused by every instance across crashes.
     */
    private static String abiListCache;

    private final String crashDir;
    /**
     * Handler that was installed before this one; each crash is forwarded to it after recording.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashInterceptor(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Returns early if the crash directory cannot be created, so no handler is installed and no
     * upload starts.
     */
    public static void init() {
        String crashDir = AlContext.options().mainDir() + File.separator + "crash";
        if (!SdkFileIO.mkdirsIfNeed(crashDir)) {
            return;
        }

        Thread.setDefaultUncaughtExceptionHandler(
            new CrashInterceptor(crashDir, Thread.getDefaultUncaughtExceptionHandler()));

        // Records left by earlier crashes are uploaded in the background on the AsyncTask thread
        // pool; debug builds keep their records locally.
        if (!AlContext.isDebugBuildType()) {
            new CrashReportUploader()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashDir, REPORT_URL);
        }
    }

    /**
     * Joins the ABI names with single spaces. Before Lollipop the list is CPU_ABI, a literal plus
     * sign and CPU_ABI2, so ABIs A and B give "A + B".
     */
    private String getAbiList() {
        if (!TextUtils.isEmpty(abiListCache)) {
            return abiListCache;
        }
        String[] abiList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abiList = Build.SUPPORTED_ABIS;
        } else {
            abiList = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        }

        StringBuilder abis = new StringBuilder();
        for (int i = 0; i < abiList.length; i++) {
            if (i > 0) {
                abis.append(" ").append(abiList[i]);
            } else {
                abis.append(abiList[i]);
            }
        }
        // An empty result is not reused, because the check above treats it as not cached and
        // rebuilds it on the next call.
        return abiListCache = abis.toString();
    }

    /**
     * True only when the trace names the SDK package and the crash directory exists or can be
     * created again, so the file written below has a place to go.
     */
    private boolean isSdkException(String trace) {
        return trace.contains(SDK_PACKAGE) && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    /**
     * For a timestamp of 1000, the path is crashDir followed by the separator and 1000.crash.
     */
    private String crashFilePath(long timestamp) {
        return crashDir + File.separator + timestamp + CRASH_SUFFIX;
    }

    /**
     * Captures the whole printed stack trace, causes included, as one string.
     */
    private String stackTraceOf(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            t.printStackTrace(new PrintStream(baos));
        } finally {
            SdkIO.close(baos);
        }
        return baos.toString();
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        // Crashes whose trace lacks the SDK package are not recorded, but they still reach the
        // previous handler.
        String trace = stackTraceOf(e);
        if (isSdkException(trace)) {
            try {
                // A single timestamp both names the file and fills error_time, so the two match.
                long timestamp = System.currentTimeMillis();
                AlContext.UserContainer userContainer = AlContext.user();
                AlContext.Options options = AlContext.options();
                ChainedMap info = new ChainedMap()
                    .chain("device_id", AlContext.properties().deviceId())
                    .chain("device_model", Build.MODEL)
                    .chain("device_model_version", Build.VERSION.RELEASE)
                    .chain("device_plateform_type", "Android")
                    .chain("device_network_type", Device.networkType())
                    .chain("device_abi_list", getAbiList())

                    .chain("app_game_key", options.appId)
                    .chain("app_version", App.versionName() + "+" + App.versionCode())
                    .chain("app_pkg_name", AlContext.appContext().getPackageName())
                    .chain("app_runtime", App.runtime())

                    .chain("sdk_name", options.sdkDisplayName)
                    .chain("sdk_version", options.sdkVersion)

                    .chain("user_id", userContainer.id())
                    .chain("user_name", userContainer.name())
                    .chain("user_state", userContainer.state())

                    .chain("error_time", String.valueOf(timestamp))
                    .chain("error_msg", trace);

                // Append is false, so an existing file with the same timestamp is overwritten.
                FileWriter out = new FileWriter(crashFilePath(timestamp), false);
                out.write(info.string("%s=%s", "\n"));
                out.close();
            } catch (IOException information) {
                information.printStackTrace();
                AlContext.supportLog.e("Write trace message failed, {0}", information.getMessage());
            }
        }

        // Chains to the previous handler so that normal crash handling still happens; when there
        // is none, the method simply returns.
        if (null != defaultHandler) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
