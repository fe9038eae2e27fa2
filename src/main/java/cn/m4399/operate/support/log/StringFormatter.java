/*
 * Formats a log record as one text line from a configurable String.format pattern, with a
 * one-letter level and an optional stack trace.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@Keep
public class StringFormatter extends Formatter {

    String format;
    /**
     * Reused for every record; format is synchronized because it resets this shared Date.
     */
    private final Date date = new Date();

    /**
     * Example: CONFIG gives C, FINER and FINEST both give V, and any other level, such as ALL,
     * keeps its full name.
     */
    private static String getPrettyLevelName(final Level level) {
        if (Level.SEVERE.equals(level)) {
            return "E";
        } else if (Level.WARNING.equals(level)) {
            return "W";
        } else if (Level.INFO.equals(level)) {
            return "I";
        } else if (Level.CONFIG.equals(level)) {
            return "C";
        } else if (Level.FINE.equals(level)) {
            return "D";
        } else if (Level.FINER.equals(level) || Level.FINEST.equals(level)) {
            return "V";
        } else {
            return level.getName();
        }
    }

    @Override
    public synchronized String format(final LogRecord record) {
        String src = "";
        date.setTime(record.getMillis());
        // The source is class#method, the class alone when the method is missing, or the logger
        // name when the class is unknown.
        if (record.getSourceClassName() != null) {
            src = record.getSourceClassName();
            if (record.getSourceMethodName() != null) {
                src += "#" + record.getSourceMethodName();
            }
        } else {
            src = record.getLoggerName();
        }

        final String msg = formatMessage(record);
        String thr = "";
        if (record.getThrown() != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            // The leading newline puts the stack trace on its own line after the message.
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            thr = sw.toString();
        }

        // The pattern is read once from the configuration for this class and then kept.
        if (format == null) {
            LogConfigReader reader = new LogConfigReader(this.getClass().getName());
            format = reader.getString("format", "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n");
        }

        // Arguments by position: 1 date, 2 source, 3 logger name, 4 level letter, 5 message, 6
        // trace, 7 sequence, 8 thread id. With the default pattern, logger STORAGE, sequence 12,
        // thread 3 and INFO give a line ending "STORAGE-12-3] I: saved".
        return String.format(
                Locale.ENGLISH,
                format,
                date,
                src,
                record.getLoggerName(),
                getPrettyLevelName(record.getLevel()),
                msg,
                thr,
                record.getSequenceNumber(),
                record.getThreadID()
        );
    }
}
