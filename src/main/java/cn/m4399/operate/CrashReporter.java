/*
 * Installs a default uncaught-exception handler that saves SDK-related crashes as JSON files and
 * then hands the crash to the previously installed handler. On a later install in a non-debug
 * build, a background task uploads each stored file and deletes it once the upload call returns.
 * Files are named by crash time in milliseconds plus the crash suffix, so the writer and the
 * reporter share the directory path and that suffix.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collect crash message and upload to log server automatically when next launch.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String REPORT_TAG = "onekey_report_error";
    private static final String SDK_PACKAGE = "cn.m4399";
    static final String CRASH_SUFFIX = ".crash";

    /**
     * Directory under the main SDK directory holding pending crash files; both writing and
     * uploading use it.
     */
    private final String crashDir;
    /**
     * Handler that was installed before this one, kept so crashes still reach it; may be null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashReporter(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Install crash reporter and report the crashes stored before.
     */
    public static void install() {
        // If the crash directory cannot be created, the method returns before installing the
        // handler or uploading anything.
        String crashDir = AlContext.options().mainDir() + File.separator + "crash";
        if (!SdkFileIO.mkdirsIfNeed(crashDir)) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashReporter(crashDir, Thread.getDefaultUncaughtExceptionHandler()));

        // Stored crashes are uploaded only in non-debug builds; debug crash files stay on disk.
        if (!AlContext.isDebugBuildType()) {
            AlContext.executor().submit(new CrashReportTask(crashDir));
        }
    }

    private static class CrashReportTask implements Runnable {
        private final String dir;

        public CrashReportTask(String dir) {
            this.dir = dir;
        }

        /**
         * Report crashes who stored in crash directory that were generated when the sdk crashed.
         */
        private void reportCrashes(String dir) {
            // listFiles returns null when the path is not a readable directory, which the null
            // check below covers along with an empty result.
            File[] crashFiles = listCrashFiles(dir);
            if (crashFiles == null || crashFiles.length <= 0) {
                return;
            }

            for (File exceptionFile : crashFiles) {
                String exceptions = SdkFileIO.read(exceptionFile);
                try {
                    JSONObject crash = new JSONObject(exceptions);
                    // The file is deleted only after a successful parse and report call; a file
                    // whose content is not valid JSON stays on disk and is tried again on the next
                    // launch.
                    ReportRequest.report(REPORT_TAG, crash);

                    boolean deleted = exceptionFile.delete();
                    AlLog.v("Report crash %s, %s", exceptionFile.getAbsolutePath(), deleted);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        private File[] listCrashFiles(String dir) {
            File parent = new File(dir);
            if (!parent.exists()) {
                AlLog.v("Parent of exception files not exists: %s", dir);
                return new File[0];
            }
            return parent.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(CRASH_SUFFIX);
                }
            });
        }

        @Override
        public void run() {
            reportCrashes(dir);
        }
    }

    /**
     * A crash counts as SDK-related only if the trace text mentions the package prefix; the
     * directory is also recreated here in case it was removed after install.
     */
    private boolean isSdkCrash(String stackTrace) {
        return stackTrace.contains(SDK_PACKAGE) && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    /**
     * Builds a path such as crashDir/1700000000000.crash, so two crashes in the same millisecond
     * would overwrite each other.
     */
    private String crashFile(long time) {
        return crashDir + File.separator + time + CRASH_SUFFIX;
    }

    private String stackTraceOf(Throwable throwable) {
        // Write the stack trace string into memory
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Prints the full trace, including causes, into the in-memory buffer so it can be
            // searched and stored as a string.
            throwable.printStackTrace(new PrintStream(outputStream));
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                AlLog.e("Close stream failed: %s", e.getMessage());
            }
        }

        return outputStream.toString();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        String stackTrace = stackTraceOf(throwable);
        // Saving the crash file while sdk crashes
        if (isSdkCrash(stackTrace)) {
            try {
                long crashTime = System.currentTimeMillis();
                JSONObject report = new ErrorReport()
                    .setAction("crash")
                    .put("stackTrace", stackTrace)
                    .buildPayload();
                // Opens the file in overwrite mode with the JSON payload built by the error
                // report; an IO failure is logged and does not block forwarding.
                Writer writer = new FileWriter(crashFile(crashTime), false);
                writer.write(report.toString());
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                AlLog.e("Write trace message failed, %s", e.getMessage());
            }
        }

        // Forward the crash to the previous handler.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
