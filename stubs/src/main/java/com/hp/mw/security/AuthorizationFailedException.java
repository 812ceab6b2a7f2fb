/*
 * Stand-in for the absent maker's library class AuthorizationFailedException, written from its
 * callers in this project: the unchecked refusal of a call.
 */
package com.hp.mw.security;

import com.hp.mw.common.util.ResourceManager;

/** Thrown when the caller may not make a call; the message is (bundle, number). */
public class AuthorizationFailedException extends SecurityException {

    public AuthorizationFailedException(String bundle, int number) {
        super(ResourceManager.formatString(bundle, Integer.toString(number)));
    }
}
