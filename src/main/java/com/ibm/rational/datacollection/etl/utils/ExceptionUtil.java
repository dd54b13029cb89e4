package com.ibm.rational.datacollection.etl.utils;

/**
 * Utility for exception.
 *
 */
public class ExceptionUtil {
    /**
     * Get exception message from throwable.
     * @param e throwable. if it is null, an empty string is returned
     * @return
     */
    public static String getExceptionMessageFromThrowable(Throwable e) {
        if (e == null) {
            return "";
        }
        // Message order: the throwable's own message, then the message of its cause, then the
        // cause's toString, then the throwable's toString when it has no cause.
        String msg = e.getLocalizedMessage();
        if (msg == null) {
            Throwable exception = e.getCause();
            if (exception == null) {
                msg = e.toString();
            } else if (exception.getLocalizedMessage() == null) {
                msg = exception.toString();
            } else {
                msg = exception.getLocalizedMessage();
            }
        }
        return msg;
    }
}
