/*
 * Stand-in for the absent maker's library class StringUtils, written from its callers in this
 * project: emptiness tests, lenient integer parsing and splitting "left@right" references.
 */
package com.hp.mwlabs.common.lang;

/** Static string helpers. */
public class StringUtils {

    private StringUtils() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** The value as an Integer, or the default when it is null, blank or not a number. */
    public static Integer parseInteger(String value, Integer defaultValue) {
        try {
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The part before the first separator. Without a separator: null when nullIfMissing, else the
     * whole value.
     */
    public static String parseLeft(String value, String separator, boolean nullIfMissing) {
        int index = value.indexOf(separator);
        if (index < 0)
            return nullIfMissing ? null : value;
        return value.substring(0, index);
    }

    /**
     * The part after the first separator. Without a separator: null when nullIfMissing, else the
     * whole value.
     */
    public static String parseRight(String value, String separator, boolean nullIfMissing) {
        int index = value.indexOf(separator);
        if (index < 0)
            return nullIfMissing ? null : value;
        return value.substring(index + separator.length());
    }
}
