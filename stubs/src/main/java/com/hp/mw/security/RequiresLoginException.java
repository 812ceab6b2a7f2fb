/*
 * Stand-in for the absent maker's library class RequiresLoginException, written from its callers
 * in this project: the unchecked demand to log in first.
 */
package com.hp.mw.security;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.security.collectors.Collector;

/** Thrown when a call needs a logged-in caller; carries the collectors to fill in. */
public class RequiresLoginException extends SecurityException {

    private final Collector[] m_collectors;

    public RequiresLoginException(String bundle, int number, Collector[] collectors) {
        super(ResourceManager.formatString(bundle, Integer.toString(number)));
        m_collectors = collectors;
    }

    /** Returns the collectors to fill in and pass to the login. */
    public Collector[] getCollectors() {
        return m_collectors;
    }
}
