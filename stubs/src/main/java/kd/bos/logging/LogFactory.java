package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Host platform stand-in: loggers over java.util.logging (level from host.log, default WARNING). */
public class LogFactory {
    private static final Level LEVEL = Level.parse(System.getProperty("host.log", "WARNING"));

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setLevel(LEVEL);
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void info(String format, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    // The platform logger fills the format's placeholders from the arguments; this
                    // stub leaves the format as it is and appends the arguments after it as an
                    // array.
                    logger.info(format + " " + java.util.Arrays.toString(args));
                }
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            public void debug(String message) {
                logger.fine(message);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
