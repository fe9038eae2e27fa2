/*
 * A handler that writes each accepted log record to Android logcat. The constructor reads the tag,
 * level, filter, formatter and encoding from a LogConfigReader keyed by this class name,
 * defaulting to all levels, no filter, JSONFormatter and UTF-8. publish formats the record and
 * prints it.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.Keep;
import android.util.Log;

import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@Keep
public class LogcatHandler extends Handler {

    private final LogConfigReader logProps;
    private final String tag;
    private static final String TAG = "DemoSDK";

    boolean sealed = false;

    public LogcatHandler() {
        logProps = new LogConfigReader(this.getClass().getName());

        // 1. 从 JUL 配置文件中读取配置
        tag = logProps.getString("tag", TAG);
        configure();
        sealed = true;
    }

    private void configure() {
        setLevel(logProps.getLevel("level", Level.ALL));
        setFilter(logProps.getFilter("filter", (Filter) null));
        setFormatter(logProps.getFormatter("formatter", new JSONFormatter()));
        try {
            // If the configured encoding is rejected, the encoding falls back to null, which means
            // the platform default; a failure there too is ignored.
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception e) {
            try {
                setEncoding(null);
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * 输出日志到 logcat
     */
    @Override
    public void publish(LogRecord record) {

        // isLoggable checks the handler level and the filter.
        if (!isLoggable(record)) {
            return;
        }

        String message;
        try {
            message = getFormatter().format(record);
            // Every record is printed at logcat ERROR priority whatever its own level. A failure
            // in formatting or printing is reported as FORMAT_FAILURE and the record is dropped.
            Log.println(Log.ERROR, tag, message);
        } catch (Exception e) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }
        flush();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {

    }

}
