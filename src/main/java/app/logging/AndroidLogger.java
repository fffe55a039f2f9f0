/*
 * Sends warning, error and info messages to the Android log at the matching priority, formatting
 * each through the inherited helper first, while debug calls are dropped before any formatting
 * happens.
 */
package app.logging;

import android.util.Log;

/**
 * A logger built on the Android logging system; it shows all
 * log messages except debug messages.
 *
 */
final class AndroidLogger extends BaseLogger
{
    @Override
    public void warn(String tag, String message, Object... args) {
        Log.w(tag, formatMessage(message, args));
    }

    @Override
    public void warnThrowable(Throwable t,
                              String tag,
                              String message,
                              Object... args) {
        // Passing the throwable lets the Android log append its stack trace after the formatted
        // text.
        Log.w(tag, formatMessage(message, args), t);
    }

    /**
     * Empty body: debug arguments are never formatted and nothing reaches the log.
     */
    @Override
    public void debug(String tag, String message, Object... args) {
    }

    @Override
    public void error(String tag, String message, Object... args) {
        Log.e(tag, formatMessage(message, args));
    }

    @Override
    public void info(String tag,
                     String message,
                     Object... args) {
        Log.i(tag, formatMessage(message, args));
    }

    @Override
    public void errorThrowable(Throwable t,
                               String tag,
                               String message,
                               Object... args) {
        Log.e(tag, formatMessage(message, args), t);
    }
}
