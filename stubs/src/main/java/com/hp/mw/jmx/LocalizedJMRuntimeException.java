/*
 * Stand-in for the absent maker's library class LocalizedJMRuntimeException, written from its
 * callers in this project: a JMRuntimeException whose message is formatted from a resource bundle.
 */
package com.hp.mw.jmx;

import com.hp.mw.common.util.ResourceManager;

import javax.management.JMRuntimeException;

/** A {@link JMRuntimeException} named by (bundle, key, arguments). */
public class LocalizedJMRuntimeException extends JMRuntimeException {

    public LocalizedJMRuntimeException(String bundle, String key, Object... args) {
        super(ResourceManager.formatString(bundle, key, args));
    }
}
