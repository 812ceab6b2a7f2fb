/*
 * Stand-in for the absent maker's library class LocalizedException, written from its callers in
 * this project: a checked exception whose message is formatted from a resource bundle.
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

/**
 * A checked exception named by (bundle, number or key, arguments). The text is formatted when the
 * exception is made, through the thread's context class loader of that moment, so it survives
 * serialization and class loader changes.
 */
public class LocalizedException extends Exception {

    public LocalizedException(String bundle, int number, Throwable cause, Object... args) {
        this(bundle, Integer.toString(number), cause, args);
    }

    public LocalizedException(String bundle, String key, Throwable cause, Object... args) {
        super(format(bundle, key, args), cause);
    }

    /** Formats (bundle, key, args) through the thread's context class loader; never throws. */
    static String format(String bundle, String key, Object... args) {
        return ResourceManager.format(Thread.currentThread().getContextClassLoader(), bundle, key, args);
    }
}
