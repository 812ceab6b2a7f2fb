/*
 * Stand-in for the absent maker's library class ConnectionException, written from its callers in
 * this project: the checked failure of a connection.
 */
package com.hp.mwlabs.common.util.messaging;

import com.hp.mw.common.lang.WrapperException;

/** A connection could not be made, or was lost; the message is (bundle, key, arguments). */
public class ConnectionException extends WrapperException {

    public ConnectionException(String bundle, String key, Throwable cause, Object... args) {
        super(bundle, key, cause, args);
    }
}
