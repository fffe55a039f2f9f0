/*
 * Writes every level, debug included, to the Android log and also keeps timestamped copies of
 * messages whose raw template begins with "API". Each log method first hands the unformatted
 * message to the synchronized appendHistory and only then formats it for Log, so history entries
 * hold format specifiers rather than substituted arguments. The history list is private and is
 * only ever appended to, so it grows with each matching call.
 */
package app.logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.MissingFormatArgumentException;

/**
 * @effects
 *  a LogSink that keeps an in-memory, timestamped history of the
 *  messages starting with "API".
 */
public final class HistoryLogger implements LogSink
{
    /**
     * Guarded by the appendHistory lock; each entry is the timestamp, one space, then the raw
     * message.
     */
    private ArrayList<String> historyEntries = new ArrayList<String>();

    /**
     * SimpleDateFormat is not thread-safe, and this single instance serves every log call, so
     * appendHistory is synchronized.
     */
    private final SimpleDateFormat FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final synchronized void appendHistory(String msg) {
        // indexOf == 0 means the message starts with "API": "API call failed" is recorded, "Bad
        // API call" is not, and a null message is skipped.
        if (msg != null && msg.indexOf("API") == 0) {
            // The pattern gives millisecond precision and uses the JVM's default time zone.
            String timestamp = FORMATTER.format(new Date());
            historyEntries.add(timestamp + " " + msg);
        }
    }


    @Override
    public void warn(final String tag,
                     final String message,
                     final Object... args) {
        // History is appended before formatting, so a formatting exception from Log's argument
        // still leaves the entry recorded.
        appendHistory(message);
        Log.w(tag, formatMessage(message, args));
    }

    @Override
    public void warnThrowable(final Throwable t,
                              final String tag,
                              final String message,
                              final Object... args) {
        appendHistory(message);
        Log.w(tag, formatMessage(message, args), t);
    }

    @Override
    public void debug(final String tag,
                      final String message,
                      final Object... args) {
        appendHistory(message);
        Log.d(tag, formatMessage(message, args));
    }

    @Override
    public void error(final String tag,
                      final String message,
                      final Object... args) {
        appendHistory(message);
        Log.e(tag, formatMessage(message, args));
    }

    @Override
    public void info(final String tag,
                     final String message,
                     final Object... args) {
        appendHistory(message);
        Log.i(tag, formatMessage(message, args));
    }

    @Override
    public void errorThrowable(final Throwable t,
                               final String tag,
                               final String message,
                               final Object... args) {
        appendHistory(message);
        Log.e(tag, formatMessage(message, args), t);
    }

    /**
     * @effects
     *  Returns a formatted representation of the specified
     *  log message.
     */
    protected final String formatMessage(String message, Object... args) {



        // check args
        if (args.length == 0 || message == null) {
            // Returning early on null keeps String.format from receiving a null template; with no
            // arguments a literal % is left untouched.
            return message;
        } else {
            // a message with missing format arguments is returned unformatted
            try {
                // If the template names more specifiers than arguments, e.g. "%s and %s" with one
                // argument, the MissingFormatArgumentException is swallowed and the original
                // template is logged; other format errors are not caught here and propagate to the
                // caller.
                message = String.format(message, args);
            }
            catch(MissingFormatArgumentException e) {
            }
            return message;
        }
    }
}
