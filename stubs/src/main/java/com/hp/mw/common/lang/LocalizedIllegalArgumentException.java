/*
 * Stand-in for the absent maker's library class LocalizedIllegalArgumentException, written from its callers in
 * this project: a IllegalArgumentException whose message is formatted from a resource bundle.
 */
package com.hp.mw.common.lang;

/** A {@link IllegalArgumentException} named by (bundle, number or key, arguments). */
public class LocalizedIllegalArgumentException extends IllegalArgumentException {

    public static final String CLASS = LocalizedIllegalArgumentException.class.getName();

    public LocalizedIllegalArgumentException(String bundle, int number, Object... args) {
        this(bundle, Integer.toString(number), args);
    }

    public LocalizedIllegalArgumentException(String bundle, String key, Object... args) {
        super(LocalizedException.format(bundle, key, args));
    }
}
