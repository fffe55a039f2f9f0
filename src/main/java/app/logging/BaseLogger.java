/*
 * Supplies the message formatting shared by the Android-backed logger realizations.
 */
package app.logging;

/**
 * Base functionality for various logging implementations.
 *
 */
abstract class BaseLogger implements LogSink
{
    protected String formatMessage(String message, Object... args)
    {
        // With no arguments the message is returned as is, so a literal % needs no escaping; with
        // arguments it is a format string, e.g. ("%d items", 3) gives "3 items".
        if (args.length == 0) {
            return message;
        }
        return String.format(message, args);
    }
}
