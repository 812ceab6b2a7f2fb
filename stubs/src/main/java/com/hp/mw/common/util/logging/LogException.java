/*
 * Stand-in for the absent maker's library class LogException, written from its callers in this
 * project: a failure of the logging set-up.
 */
package com.hp.mw.common.util.logging;

import com.hp.mw.common.lang.WrapperException;

public class LogException extends WrapperException {

    public LogException(String resourceName, int id, Throwable cause, Object... args) {
        super(resourceName, id, cause, args);
    }
}
