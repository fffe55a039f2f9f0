/*
 * Discards every log call: each method has an empty body, so arguments are never formatted and
 * nothing is written or kept.
 */
package app.logging;

/**
 * Keeps no state, so a single shared instance can serve any number of callers and threads.
 */
final class NoOpLogger implements LogSink
{
    @Override
    public void warn(String tag, String message, Object... args) {

    }

    @Override
    public void warnThrowable(Throwable t,
                              String tag,
                              String message,
                              Object... args) {

    }

    @Override
    public void debug(String tag, String message, Object... args) {

    }

    @Override
    public void error(String tag, String message, Object... args) {

    }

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

    }
}
