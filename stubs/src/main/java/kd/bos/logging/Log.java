package kd.bos.logging;

/** Host platform stand-in: a logger. */
public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void debug(String message);

    boolean isInfoEnabled();
}
