/*
 * Stand-in for the absent maker's library class WrapperException, written from its callers in this
 * project: a localized checked exception that wraps a cause.
 */
package com.hp.mw.common.lang;

/** A {@link LocalizedException} that carries the exception it wraps. */
public class WrapperException extends LocalizedException {

    public WrapperException(String bundle, int number, Throwable cause, Object... args) {
        super(bundle, number, cause, args);
    }

    public WrapperException(String bundle, String key, Throwable cause, Object... args) {
        super(bundle, key, cause, args);
    }

    /** Returns the wrapped exception, or null. */
    public Throwable getRootCause() {
        return getCause();
    }
}
