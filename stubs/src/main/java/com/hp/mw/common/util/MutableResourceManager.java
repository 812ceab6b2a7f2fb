/*
 * Stand-in for the absent maker's library class MutableResourceManager, written from its callers in
 * this project: stores per-user values that override a bundle's and persist between runs.
 */
package com.hp.mw.common.util;

/**
 * The values go to the user's preferences node named after the bundle (java.util.prefs), which
 * {@link ResourceManager} consults before the bundle itself.
 */
public class MutableResourceManager {

    public static void setString(String bundle, String key, String value) {
        ResourceManager.preferences(bundle, true).put(key, value);
    }

    public static void setInteger(String bundle, String key, int value) {
        setString(bundle, key, Integer.toString(value));
    }
}
