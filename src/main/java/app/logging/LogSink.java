package app.logging;

/**
 * Logs error and information messages. Implementations are free to decide
 * which level of messages to report.
 *
 */
public interface LogSink
{
    /**
     * Logs an error message with the specified class tag and arguments to the log.
     */
    void error(String tag, String message, Object... args);

    /**
     * Logs an error message with the specified <code>Throwable</code>, the specified
     * class tag, and the specified arguments to the log.
     */
    void errorThrowable (Throwable t,
                         String tag,
                         String message,
                         Object... args);

    /**
     * Logs an informational message with the specified class tag and arguments to the log.
     */
    void info(String tag, String message, Object... args);

    /**
     * Logs a warning message with the specified <code>Throwable</code>, the specified
     * class tag, and the specified arguments to the log.
     */
    void warnThrowable (Throwable t,
                        String tag,
                        String message,
                        Object... args);

    /**
     * Logs a warning message with the specified class tag and arguments to the log.
     */
    void warn(String tag, String message, Object... args);

    /**
     * Logs a debug message with the specified class tag and arguments to the log.
     */
    void debug(String tag, String message, Object... args);
}
