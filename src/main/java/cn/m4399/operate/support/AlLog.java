/*
 * Writes SDK log lines under one upper-cased tag, prefixing each line with the thread id and the
 * calling class and method. init decides whether verbose output is on, and setDebuggable then
 * picks the threshold used by the d methods, so init is expected to run first. Every level except
 * wtf is written through Log.e, and verbose messages are split into chunks of at most 2048
 * characters.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * The log output utility.
 */
public class AlLog {

    private static final int MAX_CHUNK_LENGTH = 2 * 1024;
    private static String tag;
    private static boolean debugEnabled;
    private static int logLevel;

    static void init(String sdkName, String buildType) {
        tag = sdkName.toUpperCase();
        // Verbose output is on when the platform allows VERBOSE for this tag, or when the build
        // type is debug.
        debugEnabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(buildType);
    }

    public static boolean debuggable() {
        return debugEnabled;
    }

    static void setDebuggable(boolean debuggable) {
        // When debuggable, the threshold is DEBUG. Otherwise it is VERBOSE if debug output is on,
        // so d still logs, and INFO if it is off, which silences d. Before this runs, logLevel is
        // 0, so d logs.
        if (debuggable) {
            logLevel = Log.DEBUG;
        } else {
            logLevel = debugEnabled ? Log.VERBOSE : Log.INFO;
        }
    }

    public static void v(Object msg) {
        if (debugEnabled) {
            printChunked(format("%s", String.valueOf(msg)));
        }
    }

    public static void v(String format, Object... args) {
        if (!debugEnabled) {
            return;
        }
        printChunked(format(format, args));
    }

    private static void printChunked(String msg) {
        int msgLength = msg.length();
        // Shorter messages go out in one call. A 5000-character message is written as chunks of
        // 2048, 2048 and 904 characters, and the last chunk pushes i past the length to end the
        // loop.
        if (msgLength < MAX_CHUNK_LENGTH) {
            Log.e(tag, msg);
            return;
        }
        int i = 0;
        while (i < msgLength) {
            int newLine = i + MAX_CHUNK_LENGTH;
            if (msgLength <= newLine) {
                Log.e(tag, msg.substring(i));
                i += msgLength;
            } else {
                Log.e(tag, msg.substring(i, newLine));
                i = newLine;
            }
        }
    }


    public static void d(Object msg) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, format("%s", String.valueOf(msg)));
        }
    }

    public static void d(String format, Object... args) {
        if (Log.DEBUG >= logLevel) {
            Log.e(tag, format(format, args));
        }
    }

    public static void e(Object msg) {
        Log.e(tag, format("%s", String.valueOf(msg)));
    }

    public static void e(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void e(Throwable e, String format, Object... args) {
        Log.e(tag, format(format, args), e);
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(tag, format(format, args));
    }

    public static void wtf(Throwable e, String format, Object... args) {
        Log.wtf(tag, format(format, args), e);
    }

    private static String format(String format, Object... args) {
        // A null args array leaves the text as it is. Otherwise the text is formatted with
        // Locale.US, so numbers do not follow the device locale.
        if (args != null) {
            format = String.format(Locale.US, format, args);
        }

        // Frame 0 is this method and frame 1 the public log method, so the search starts at the
        // caller. For example, com.a.Foo$1 keeps its outer name and becomes Foo$1.run, because the
        // part after $ is all digits. com.a.Foo$Bar becomes Bar.run.
        StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        for (int i = 2; i < stack.length; i++) {
            if (!stack[i].getClass().equals(AlLog.class)) {
                String name = stack[i].getClassName();
                name = name.substring(name.lastIndexOf('.') + 1);
                if (TextUtils.isDigitsOnly(name.substring(name.lastIndexOf('$') + 1))) {
                    caller = name + "." + stack[i].getMethodName();
                } else {
                    caller = name.substring(name.lastIndexOf('$') + 1) + "." + stack[i].getMethodName();
                }
                break;
            }
        }

        // Produces lines such as [12] Foo$1.run: message.
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, format);
    }
}
