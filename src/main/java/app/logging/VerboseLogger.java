/*
 * Sends every level, debug included, to the Android log at its matching priority, formatting the
 * message through the inherited helper on each call. It differs from the Android logger beside it
 * only in that debug messages are emitted through Log.d instead of dropped.
 */
package app.logging;

import android.util.Log;

final class VerboseLogger extends BaseLogger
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
        // The throwable's stack trace is appended by Log after the formatted text.
        Log.w(tag, formatMessage(message, args), t);
    }

    @Override
    public void debug(String tag, String message, Object... args) {
        Log.d(tag, formatMessage(message, args));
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
