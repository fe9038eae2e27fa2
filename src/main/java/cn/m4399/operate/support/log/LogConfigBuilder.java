/*
 * Builds java.util.logging properties text from the SDK's JSON options and installs it in the
 * global LogManager. The constructor picks the primary handler and its formatter once. buildConfig
 * appends "handler.property = value" lines to the shared config buffer for that handler and for
 * the optional file and WebSocket handlers. It also raises enabled loggers and everything they
 * depend on to FINER, then returns the text prefixed by a handlers line for loadConfig. The buffer
 * is never reset, so a second buildConfig call on the same builder also returns the earlier lines.
 */
package cn.m4399.operate.support.log;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

class LogConfigBuilder {
    /**
     * Used as the formatter's format when the options' misc object has no "formatter" key.
     */
    static final String DEFAULT_FORMAT =
            "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";
    private static final String LOG_FORMAT =
            "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";
    private static final String FILE_HANDLER_CLASS = "java.util.logging.FileHandler";
    private static final String ENCODING = "utf-8";
    /**
     * With the FileHandler pattern set in buildConfig, logs rotate over five generations, %g 0 to
     * 4, each capped near 50000 bytes.
     */
    private static final int FILE_COUNT = 5;
    private static final int FILE_LIMIT = 50000;

    private static final String WEB_SOCKET_HANDLER = "cn.m4399.operate.support.log.WebSocketHandler";
    /**
     * Defaults written for host, port and ws_id when the ws_handler object does not override them.
     */
    static final String WS_HOST = "203.0.113.4";
    static final int WS_PORT = 3000;
    static final String WS_ID = "example_ws_id";
    private static final String JSON_FORMATTER = "cn.m4399.operate.support.log.JSONFormatter";

    private final String handlerName;
    private final String formatterName;
    /**
     * Maps a logger name to the names it depends on; LoggerCollector reads it to expand each
     * enabled logger.
     */
    private final Map<String, List<String>> dependencies;
    private final StringBuilder config;

    /**
     * Walks depth-first from one logger name through dependencies and records every reachable
     * name, the start included, in visited. Each name is marked before the walk descends, which
     * keeps cycles finite: if A depends on B and B on A, collect("A") ends with {A, B}.
     */
    private class LoggerCollector {
        private final Set<String> visited = new HashSet<>();

        private void collect(String name) {
            visited.add(name);
            List<String> ds = dependencies.get(name);
            if (ds != null) {
                for (String d : ds) {
                    if (!visited.contains(d)) {
                        collect(d);
                    }
                }
            }
        }
    }

    LogConfigBuilder(Map<String, List<String>> dependencies) {
        this.dependencies = dependencies;
        this.config = new StringBuilder();

        String logcatHandlerName = "cn.m4399.operate.support.log.LogcatHandler";

        boolean availableAndroidHandler = false;
        try {
            // Passing false for initialize only checks that the class can be found; its static
            // initialiser does not run.
            Class.forName(logcatHandlerName, false, getClass().getClassLoader());
            availableAndroidHandler = true;
        } catch (ClassNotFoundException e) {
            // Ignore the exception.
        }
        // Use Android handler if the api level version is greater than 21.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && availableAndroidHandler
                && Reflect.newInstance(LogcatHandler.class) != null) {
            // This branch is taken only when the API level is above 21, the logcat handler class
            // is found and reflective construction returns an instance; otherwise both names come
            // from ConsoleHandler.
            handlerName = logcatHandlerName;
            formatterName = "cn.m4399.operate.support.log.StringFormatter";
        } else {
            handlerName = ConsoleHandler.class.getName();
            formatterName = ConsoleHandler.class.getName() + ".StringFormatter";
        }
    }

    private void applyLevelAndFilter(String handlerName, JSONObject overrides, String l, String f) {
        // A per-handler "level" value takes precedence over the shared default and is upper-cased,
        // so "fine" becomes FINE.
        String level = overrides.optString("level", l).toUpperCase();
        appendProperty(handlerName, "level", level);

        String filter = overrides.optString("filter", f);
        // A filter line is written only for a non-empty class name, so the empty default adds
        // nothing.
        if (!TextUtils.isEmpty(filter)) {
            appendProperty(handlerName, "filter", filter);
        }
    }

    private void setWebSocketOption(JSONObject ws, String property, Object value) {
        final String handler = WEB_SOCKET_HANDLER;
        // The JSON value is used when present, otherwise the default's string form; port 3000 is
        // written as "3000".
        String p = ws.optString(property, String.valueOf(value));
        appendProperty(handler, property, p);
    }

    // Append a "handler.property = value" line to the config.
    private void appendProperty(String handler, String property, Object value) {
        // Locale.ENGLISH keeps numbers in ASCII digits on any device locale, for example
        // "java.util.logging.FileHandler.count = 5".
        config.append(String.format(Locale.ENGLISH, "%1$s.%2$s = %3$s\n", handler, property, value));
    }

    private static void applyConfig(InputStream in) {
        try {
            // readConfiguration resets the LogManager and replaces its whole configuration with
            // these properties.
            LogManager.getLogManager().readConfiguration(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, so the stream is always closed; read errors
            // are only printed.
            SdkIO.close(in);
        }
    }

    /**
     * Generate new LoggingProperties, and enable all loggers listed in JUL's config
     * together with the loggers they depend on.
     */
    String buildConfig(JUL.Options options) {
        JSONObject misc = options.resolveMisc();
        JUL.sLog.i(misc);

        String level = misc.optString("level", "info");
        String filter = misc.optString("filter", "");
        "release".equals(options.buildType);
        String formatter = misc.optString("formatter", LogConfigBuilder.DEFAULT_FORMAT);
        appendProperty(formatterName, "format", formatter);

        JSONObject consoleHandler = misc.optJSONObject("console_handler");
        // A missing console_handler object is treated as empty, so the primary handler still gets
        // the shared level and filter.
        consoleHandler = consoleHandler == null ? new JSONObject() : consoleHandler;
        applyLevelAndFilter(handlerName, consoleHandler, level, filter);
        appendProperty(handlerName, "formatter", formatterName);
        appendProperty(handlerName, "tag", "OPERATE");

        // The primary handler is always listed; the file and WebSocket handlers are appended,
        // comma-separated, only when their objects exist in misc.
        String handlers = "handlers = " + handlerName;
        JSONObject fileHandler = misc.optJSONObject("file_handler");
        if (fileHandler != null) {
            handlers += "," + FILE_HANDLER_CLASS;
            applyLevelAndFilter(FILE_HANDLER_CLASS, fileHandler, level, filter);
            // %u and %g are FileHandler placeholders for a unique number and the rotation
            // generation; files are placed under options.logDir.
            appendProperty(FILE_HANDLER_CLASS, "pattern", options.logDir + File.separator + "jul-%u-%g.txt");
            appendProperty(FILE_HANDLER_CLASS, "formatter", formatterName);
            appendProperty(FILE_HANDLER_CLASS, "count", FILE_COUNT);
            appendProperty(FILE_HANDLER_CLASS, "limit", FILE_LIMIT);
            appendProperty(FILE_HANDLER_CLASS, "encoding ", ENCODING);
        }

        JSONObject ws = misc.optJSONObject("ws_handler");
        if (ws != null) {
            handlers += "," + WEB_SOCKET_HANDLER;
            applyLevelAndFilter(WEB_SOCKET_HANDLER, ws, level, filter);
            // WebSocket output uses the JSON formatter instead of formatterName.
            appendProperty(WEB_SOCKET_HANDLER, "formatter", JSON_FORMATTER);
            setWebSocketOption(ws, "host", WS_HOST);
            setWebSocketOption(ws, "port", WS_PORT);
            setWebSocketOption(ws, "ws_id", WS_ID);
        }

        JSONArray loggers = misc.optJSONArray("enable_loggers");
        if (loggers != null) {
            int length = loggers.length();
            // The TreeSet drops names shared by several enabled loggers and writes their level
            // lines in sorted order.
            Set<String> merged = new TreeSet<>();
            for (int i = 0; i < length; ++i) {
                String logger = loggers.optString(i);
                LoggerCollector collector = new LoggerCollector();
                collector.collect(logger);
                merged.addAll(collector.visited);
            }
            for (String m : merged) {
                appendProperty(m, "level", "FINER");
            }
            // Every collected name is recorded in JUL.reservedNames, dependencies included.
            JUL.reservedNames.addAll(merged);
        }

        // Example: with only file_handler present, the text starts "handlers =
        // <primary>,java.util.logging.FileHandler", followed by the property lines in the order
        // they were appended.
        return handlers + "\n" + config;
    }

    void loadConfig(String config) {
        applyConfig(new ByteArrayInputStream(config.getBytes()));
    }
}
