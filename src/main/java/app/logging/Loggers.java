/*
 * Holds one shared instance of each logger realization, created when the class initializes, and
 * hands out the no-op, Android and verbose ones through static getters, so every call returns the
 * same object.
 */
package app.logging;

/**
 * Contains static fields for commonly used {@link LogSink}
 * implementations.
 *
 */

abstract public class Loggers
{
    private static final LogSink noOp = new NoOpLogger();
    private static final LogSink verbose = new VerboseLogger();
    private static final LogSink android = new AndroidLogger();
    private static final LogSink warnAndError = new WarnAndErrorLogger();
    private static final HistoryLogger history = new HistoryLogger();

    public static LogSink getNoOpLogger() {
        return noOp;
    }

    public static LogSink getAndroidLogger() {
        return android;
    }

    public static LogSink getVerboseLogger() {
        return verbose;
    }
}
