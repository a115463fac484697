/*
 * Static wrappers over Logger.logp that pass the source class name and method, so each record
 * names the real caller instead of this class. The Throwable overloads use the exception's string
 * form as the message and attach the exception; without a level they log at SEVERE.
 */
package oracle.adfmf.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adfmf.util.Utility;

/**
 * Logs framework messages with their source class and method. Bundle keys are resolved to their
 * text, and {n} places take the given parameters.
 */
public class Trace {
    public static void log(Logger logger, Level level, Class source, String method, String message) {
        logger.logp(level, source.getName(), method, message);
    }

    public static void log(Logger logger, Level level, Class source, String method, String message, Object[] params) {
        logger.logp(level, source.getName(), method, message, params);
    }

    public static void log(Logger logger, Level level, Class source, String method, String bundle, String key,
                           Object[] params) {
        // The check skips the bundle lookup and formatting when the level is off. When it is on, a
        // missing bundle or key throws MissingResourceException. For example, key X with text "got
        // {0}" and params {5} logs "X: got 5".
        if (logger.isLoggable(level))
            logger.logp(level, source.getName(), method, key + ": " + Utility.getResourceString(bundle, key, params));
    }

    public static void log(Logger logger, Level level, Class source, String method, Throwable t) {
        logger.logp(level, source.getName(), method, String.valueOf(t), t);
    }

    public static void log(Logger logger, Class source, String method, Throwable t) {
        log(logger, Level.SEVERE, source, method, t);
    }

    public static void logSevere(Logger logger, Class source, String method, String bundle, String key,
                                 Object[] params) {
        log(logger, Level.SEVERE, source, method, bundle, key, params);
    }
}
