/*
 * Unchecked exception carrying a message, a cause, or both, so methods that throw it need not
 * declare it.
 */
package com.caltenor.libqvd.common.impl;

public class QvdException extends RuntimeException {
    public QvdException() {
    }

    public QvdException(String msg) {
        super(msg);
    }

    public QvdException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public QvdException(Throwable cause) {
        super(cause);
    }

}
