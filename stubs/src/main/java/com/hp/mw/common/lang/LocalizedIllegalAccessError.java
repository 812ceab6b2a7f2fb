/*
 * Stand-in for the absent maker's library class LocalizedIllegalAccessError, written from its
 * callers in this project: an IllegalAccessError whose message is formatted from a resource bundle.
 */
package com.hp.mw.common.lang;

/** An {@link IllegalAccessError} named by (bundle, number, arguments). */
public class LocalizedIllegalAccessError extends IllegalAccessError {

    public LocalizedIllegalAccessError(String bundle, int number, Object... args) {
        super(LocalizedException.format(bundle, Integer.toString(number), args));
    }
}
