/*
 * Reads one component's settings from the global LogManager properties, looking up each key as
 * "prefix.key". The caller's default is returned when the property is missing or cannot be used.
 * Class-valued settings are loaded by name and created through their no-argument constructor.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

class LogConfigReader {
    private final String prefix;

    public LogConfigReader(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Tries the system class loader first, then the current thread's context loader. Returns null
     * when the first fails and there is no context loader; a failure in the context loader
     * propagates as ClassNotFoundException.
     */
    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> type = null;
        try {
            type = ClassLoader.getSystemClassLoader().loadClass(name);
        } catch (ClassNotFoundException ex) {
            final ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                type = cl.loadClass(name);
            }
        }
        return type;
    }

    private LogManager logManager() {
        return LogManager.getLogManager();
    }

    String getString(String key, String value) {
        // With prefix java.util.logging.FileHandler and key "limit", this reads
        // java.util.logging.FileHandler.limit and trims the value.
        String v = logManager().getProperty(prefix + "." + key);
        return v == null ? value : v.trim();
    }

    Filter getFilter(String key, Filter value) {
        String v = logManager().getProperty(prefix + "." + key);
        if (v == null) {
            return value;
        }
        try {
            Class<?> type = loadClass(v);
            if (type == null) {
                return value;
            }
            return (Filter) type.newInstance();
        } catch (Exception ex) {
            return value;
        }
    }

    Formatter getFormatter(String key, Formatter value) {
        String v = logManager().getProperty(prefix + "." + key);
        if (v == null) {
            return value;
        }
        try {
            Class<?> type = loadClass(v);
            if (type == null) {
                return value;
            }
            return (Formatter) type.newInstance();
        } catch (Exception ex) {
            return value;
        }
    }

    int getInt(String key, int value) {
        String v = logManager().getProperty(prefix + "." + key);
        if (v == null) {
            return value;
        }
        try {
            // Surrounding spaces are trimmed before parsing, so " 3000" gives 3000, while "abc"
            // returns the default.
            return Integer.parseInt(v.trim());
        } catch (Exception ex) {
            return value;
        }
    }

    Level getLevel(String key, Level value) {
        String v = logManager().getProperty(prefix + "." + key);
        if (v == null) {
            return value;
        }
        try {
            // Level.parse accepts level names such as FINER and integer values such as 400.
            return Level.parse(v.trim());
        } catch (Exception ex) {
            return value;
        }
    }
}
