/*
 * Stand-in for the absent maker's library class LocalizedIllegalStateException, written from its callers in
 * this project: a IllegalStateException whose message is formatted from a resource bundle.
 */
package com.hp.mw.common.lang;

/** A {@link IllegalStateException} named by (bundle, number or key, arguments). */
public class LocalizedIllegalStateException extends IllegalStateException {

    public LocalizedIllegalStateException(String bundle, int number, Object... args) {
        this(bundle, Integer.toString(number), args);
    }

    public LocalizedIllegalStateException(String bundle, String key, Object... args) {
        super(LocalizedException.format(bundle, key, args));
    }
}
