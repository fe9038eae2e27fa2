/*
 * Turns a java.util.logging record into one JSON string for the log websocket channel. format
 * fills an insertion-ordered map with the fixed message type, the configured websocket id, the
 * record time, logger name, sequence, level name and thread id. It then adds the optional source
 * class and method, the formatted message and any thrown exception, and hands the map to the
 * shared JsonEncoder.
 */
package cn.m4399.operate.support.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * <H5>
 *     {
 *     "ws_id":"the websocket client id",
 *     "ws_message": "ws_log",
 *     "timestamp": 1614235391529,
 *     "logger_name":"STORAGE",
 *     "class":"cFileHelper",
 *     "method":"saveFile",
 *     "level":"INFO",
 *     "sequence": 10001423,
 *     "thread_id": 23
 *     }
 * </H5>
 */
public class JSONFormatter extends Formatter {

    /**
     * One encoder instance is shared by every formatter instance.
     */
    final static JsonEncoder jsonEncoder = new JsonEncoder();

    private static final String wsMessageKey = "ws_message";
    private static final String wsIdKey = "ws_id";
    private static final String timestampKey = "timestamp";
    private static final String levelKey = "level";
    private static final String loggerNameKey = "logger_name";
    private static final String sequenceKey = "sequence";
    private static final String threadIdKey = "thread_id";
    private static final String classKey = "class";
    private static final String methodKey = "method";
    private static final String messageKey = "message";
    private static final String throwableKey = "throwable";
    private static final String throwableClassKey = "class";
    private static final String throwableMessageKey = "message";
    private static final String stacktraceKey = "stacktrace";
    private String text;

    @Override
    public String format(LogRecord record) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put(wsMessageKey, "ws_log");
        // A LogConfigReader keyed by WebSocketHandler's class name is built on every call, so the
        // id follows that handler's ws_id setting, with a fixed fallback when the setting is
        // absent.
        json.put(wsIdKey, (new LogConfigReader(WebSocketHandler.class.getName())).getString("ws_id", "demo_public_ss"));
        json.put(timestampKey, record.getMillis());
        json.put(loggerNameKey, record.getLoggerName());
        json.put(sequenceKey, record.getSequenceNumber());
        json.put(levelKey, (record.getLevel()).getName());
        json.put(threadIdKey, record.getThreadID());

        // Source class and method are left out, rather than written as null, when the record lacks
        // them.
        if (record.getSourceClassName() != null) {
            json.put(classKey, record.getSourceClassName());
        }
        if (record.getSourceMethodName() != null) {
            json.put(methodKey, record.getSourceMethodName());
        }
        // formatMessage fills in the record's parameters, e.g. "Saved {0}" with parameter a.txt
        // gives "Saved a.txt".
        json.put(messageKey, formatMessage(record));
        Throwable ex = record.getThrown();
        if (ex != null) {
            // The nested map is a HashMap, so its keys keep no fixed order. message is added only
            // when it is non-null, and stacktrace holds the full printStackTrace text.
            Map<String, Object> exceptionMap = new HashMap<>();
            exceptionMap.put(throwableClassKey, ex.getClass().getName());
            if (ex.getMessage() != null) {
                exceptionMap.put(throwableMessageKey, ex.getMessage());
            }
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);
            printWriter.close();
            exceptionMap.put(stacktraceKey, stringWriter.toString());
            json.put(throwableKey, exceptionMap);
        }
        return jsonEncoder.toJson(json);
    }
}
