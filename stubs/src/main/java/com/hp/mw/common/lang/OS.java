/*
 * Stand-in for the absent maker's library class OS, written from its callers in this project:
 * the operating system's name, version and architecture, read from the os.* system properties.
 */
package com.hp.mw.common.lang;

/** Static access to the operating system the VM runs on. */
public class OS {

    private OS() {
    }

    public static String getName() {
        return System.getProperty("os.name");
    }

    public static String getVersion() {
        return System.getProperty("os.version");
    }

    public static String getArchitecture() {
        return System.getProperty("os.arch");
    }
}
