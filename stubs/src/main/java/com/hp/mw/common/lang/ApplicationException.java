/*
 * Stand-in for the absent maker's library class ApplicationException, written from its callers in
 * this project: the error an application's start reports.
 */
package com.hp.mw.common.lang;

/** A failure of an {@link Application}, with its localized text and cause. */
public class ApplicationException extends WrapperException {

    public ApplicationException(String bundle, int number) {
        super(bundle, number, null);
    }

    public ApplicationException(String bundle, int number, Throwable cause, Object... args) {
        super(bundle, number, cause, args);
    }
}
