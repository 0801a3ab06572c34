/*
 * Stand-in for the host platform's Log, handed on to commons-logging.
 */
package kd.bos.logging;

public class Log {
    private final org.apache.commons.logging.Log log;

    Log(org.apache.commons.logging.Log log) {
        this.log = log;
    }

    public void info(String message) {
        log.info(message);
    }

    /** The message with each "{}" replaced by the next argument. */
    public void info(String format, Object... args) {
        StringBuilder message = new StringBuilder(format);
        for (Object arg : args) {
            int at = message.indexOf("{}");
            if (at >= 0) {
                message.replace(at, at + 2, String.valueOf(arg));
            }
        }
        log.info(message.toString());
    }

    public void error(Throwable throwable) {
        log.error(throwable.toString(), throwable);
    }

    public void error(String message) {
        log.error(message);
    }
}
