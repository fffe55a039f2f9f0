package app.logging;

/**
 * A reusable and configurable logger that serves as the default
 * application logger. This class provides the same
 * functionality as {@link LogSink} but with the added flexibility of being
 * able to easily switch the underlying logger realization at runtime.
 *
 */
public abstract class LoggerFacade
{
    /**
     * Defaults to the Android sink, so debug output is dropped until setLogger installs another
     * one.
     */
    private static LogSink logger = Loggers.getAndroidLogger();
    private static boolean enabled = false;

    /**
     * Each call goes to whichever sink is current at that moment, and that sink's level rules
     * decide the output.
     */
    public static void debug(final String tag,
                             final String message,
                             final Object... args) {
        logger.debug(tag, message, args);
    }

    public static void error(final String tag,
                             final String message,
                             final Object... args) {
        logger.error(tag, message, args);
    }

    public static void errorThrowable(final Throwable t,
                                      final String tag,
                                      final String message,
                                      final Object... args) {
        logger.errorThrowable(t, tag, message, args);
    }

    public static void info(final String tag,
                            final String message,
                            final Object... args) {
        logger.info(tag, message, args);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * @effects
     *  Sets the underlying logger realization to the specified one, or
     *  throws <code>NullPointerException</code> if the specified logger
     *  is <code>null</code>.
     */
    public static void setLogger(LogSink logger) {
        // Rejecting null here lets every dispatch method call the sink without a check.
        if (logger == null) {
            throw new NullPointerException("Logger may not be null.");
        }

        // Applies to all later calls through the facade, from any caller.
        LoggerFacade.logger = logger;
    }

    public static void setEnabled(boolean enabled) {
        LoggerFacade.enabled = enabled;
    }

    public static void warn(final String tag,
                            final String message,
                            final Object... args) {
        logger.warn(tag, message, args);
    }

    public static void warnThrowable(final Throwable t,
                                     final String tag,
                                     final String message,
                                     final Object... args) {
        logger.warnThrowable(t, tag, message, args);
    }
}
