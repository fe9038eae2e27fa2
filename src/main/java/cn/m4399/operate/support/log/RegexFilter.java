/*
 * A filter that passes a record only when its raw message matches a regex from a LogManager
 * property, or when no pattern is set.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import java.util.logging.Filter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

@Keep
public class RegexFilter implements Filter {

    // Like this for demo: android\\.widget\\.(Toast|ImageButton|Button).*
    private static final String KEY_REGEX_PATTERN = "cn.m4399.support.log.RegexFilter.pattern";

    String rule;

    @Override
    public boolean isLoggable(LogRecord record) {
        if (rule == null) {
            // Lazy loading
            LogManager logManager = LogManager.getLogManager();
            rule = logManager.getProperty(KEY_REGEX_PATTERN);
        }
        // matches needs the whole unformatted message to match: pattern Saved.* passes "Saved {0}"
        // but not "File Saved". While the property is absent, the lookup repeats on every call.
        return rule == null || record.getMessage().matches(rule);
    }

}
