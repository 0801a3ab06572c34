/*
 * Stand-in for the host platform's LogFactory, handed on to commons-logging.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(org.apache.commons.logging.LogFactory.getLog(type));
    }
}
