/*
 * A Logger subclass whose short e, w, i, d and v methods log at SEVERE, WARNING, INFO, FINE and
 * FINER. It is built around an existing Logger, takes that logger's name and resource bundle name,
 * and sets it as parent so records reach that logger's handlers.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JULLogger extends Logger {

    protected JULLogger(Logger logger) {
        // Created directly, not through LogManager, so this instance is not registered and its
        // level is separate from the parent's.
        super(logger.getName(), logger.getResourceBundleName());
        setParent(logger);
    }

    /**
     * True when FINER records, the level that v uses, would pass this logger.
     */
    public boolean debuggable() {
        return isLoggable(Level.FINER);
    }

    /**
     * Only an explicit null array takes the first branch; with no arguments, params is an empty
     * array and the parameter form is used.
     */
    public void e(String message, Object... params) {
        if (null == params) {
            log(Level.SEVERE, message);
        } else {
            log(Level.SEVERE, message, params);
        }
    }


    /**
     * A Throwable argument selects this overload over the varargs one, because fixed-arity matches
     * are chosen first, so e("failed", ex) attaches ex instead of formatting it.
     */
    public void e(String message, Throwable thrown) {
        log(Level.SEVERE, message, thrown);
    }

    public void w(String message, Object... params) {
        if (null == params) {
            log(Level.WARNING, message);
        } else {
            log(Level.WARNING, message, params);
        }
    }

    public void w(String message, Throwable thrown) {
        log(Level.WARNING, message, thrown);
    }

    /**
     * String.valueOf turns a null message into "null" and any other object into its toString.
     */
    public void i(Object message, Object... params) {
        String _message = String.valueOf(message);

        if (null == params) {
            log(Level.INFO, _message);
        } else {
            log(Level.INFO, _message, params);
        }
    }

    public void d(Object message, Object... params) {
        String _message = String.valueOf(message);

        if (null == params) {
            log(Level.FINE, _message);
        } else {
            log(Level.FINE, _message, params);
        }
    }

    public void v(Object message, Object... params) {
        String _message = String.valueOf(message);

        if (null == params) {
            log(Level.FINER, _message);
        } else {
            log(Level.FINER, _message, params);
        }
    }
}
