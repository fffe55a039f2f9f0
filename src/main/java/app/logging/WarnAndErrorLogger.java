/*
 * Routes each level to android.util.Log: warn goes to Log.w and error to Log.e, each after the
 * text is built by the inherited formatMessage, while debug and info have empty bodies.
 */
package app.logging;

import android.util.Log;

/**
 * Writes warnings and errors; info and debug are dropped without formatting.
 */
final class WarnAndErrorLogger extends BaseLogger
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
        // Passing t lets Log append the throwable's stack trace after the formatted message.
        Log.w(tag, formatMessage(message, args), t);
    }

    /**
     * Empty body, so the args are never formatted for debug calls.
     */
    @Override
    public void debug(String tag, String message, Object... args) {
    }

    @Override
    public void error(String tag, String message, Object... args) {
        Log.e(tag, formatMessage(message, args));
    }

    /**
     * Info is dropped here, while AndroidLogger writes it.
     */
    @Override
    public void info(String tag,
                     String message,
                     Object... args) {
    }

    @Override
    public void errorThrowable(Throwable t,
                               String tag,
                               String message,
                               Object... args) {
        // Same as error, but t is passed so its stack trace follows the message.
        Log.e(tag, formatMessage(message, args), t);
    }
}
