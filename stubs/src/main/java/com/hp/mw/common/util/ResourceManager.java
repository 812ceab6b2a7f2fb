/*
 * Stand-in for the absent maker's library class ResourceManager, written from its callers in this
 * project: typed look-ups and message formatting over resource bundles named by class names.
 */
package com.hp.mw.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Static access to resource bundles. A bundle is found through the thread's context class loader
 * first, then through this class's own loader. A value stored with {@link MutableResourceManager}
 * (the user's preferences node named after the bundle) takes precedence over the bundle's.
 */
public class ResourceManager {

    private ResourceManager() {
    }

    /** Returns the bundle, or throws MissingResourceException. */
    public static ResourceBundle getBundle(String bundle) {
        return getBundle(bundle, Thread.currentThread().getContextClassLoader());
    }

    static ResourceBundle getBundle(String bundle, ClassLoader loader) {
        if (loader != null) {
            try {
                return ResourceBundle.getBundle(bundle, Locale.getDefault(), loader);
            } catch (MissingResourceException e) {
                // fall through to our own loader
            }
        }
        return ResourceBundle.getBundle(bundle, Locale.getDefault(), ResourceManager.class.getClassLoader());
    }

    /** The user's preferences node for a bundle, or null when none was ever written. */
    static Preferences preferences(String bundle, boolean create) {
        String path = "/" + bundle.replace('.', '/');
        try {
            if (create || Preferences.userRoot().nodeExists(path))
                return Preferences.userRoot().node(path);
        } catch (BackingStoreException | IllegalStateException e) {
            // no stored preferences
        }
        return null;
    }

    /** Returns the value of the key, or null when the bundle or the key is missing. */
    private static String lookup(String bundle, String key) {
        Preferences stored = preferences(bundle, false);
        if (stored != null) {
            String value = stored.get(key, null);
            if (value != null)
                return value;
        }
        try {
            return getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public static String getString(String bundle, String key) {
        return getString(bundle, key, null);
    }

    public static String getString(String bundle, String key, String defaultValue) {
        String value = lookup(bundle, key);
        return value == null ? defaultValue : value;
    }

    public static int getInteger(String bundle, String key, int defaultValue) {
        String value = lookup(bundle, key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(String bundle, String key, long defaultValue) {
        String value = lookup(bundle, key);
        try {
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Formats the text of the key with the arguments; never throws. */
    public static String formatString(String bundle, String key, Object... args) {
        return format(Thread.currentThread().getContextClassLoader(), bundle, key, args);
    }

    /**
     * Formats the message (bundle, key, args) found through the loader, then this class's loader.
     * A missing bundle or key gives a plain text naming the bundle, the key and the arguments.
     */
    public static String format(ClassLoader loader, String bundle, String key, Object... args) {
        try {
            String pattern = getBundle(bundle, loader).getString(key);
            return MessageFormat.format(pattern, args == null ? new Object[0] : args);
        } catch (RuntimeException e) {
            return bundle + "[" + key + "]" + (args == null || args.length == 0 ? "" : " " + Arrays.toString(args));
        }
    }
}
