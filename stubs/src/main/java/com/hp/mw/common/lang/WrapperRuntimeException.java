/*
 * Stand-in for the absent maker's library class WrapperRuntimeException, written from its callers
 * in this project: an unchecked localized exception that wraps a cause.
 */
package com.hp.mw.common.lang;

/** The unchecked counterpart of {@link WrapperException}. */
public class WrapperRuntimeException extends RuntimeException {

    public WrapperRuntimeException(String bundle, int number, Throwable cause, Object... args) {
        super(LocalizedException.format(bundle, Integer.toString(number), args), cause);
    }

    /** Returns the wrapped exception, or null. */
    public Throwable getRootCause() {
        return getCause();
    }
}
