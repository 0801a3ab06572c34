/*
 * Stand-in for the host platform's KDBizException: a business rule stops the operation with this
 * message.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                initCause((Throwable) arg);
            }
        }
    }
}
