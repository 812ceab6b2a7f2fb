package com.hp.mwlabs.csf;

/**
 * Records installed packages and compares version strings.
 */
public
interface PackageManager {

    // Public Methods ----------------------------------------------------------

    public String installPackage(String packageName, String version, String className,
        ServiceClassLoader classloader);

    public String getPackageVersion(String packageName);

    public String getClassVersion(String className);

    /**
     * Compares two version strings for ordering.
     */
    public int compareVersions(String version1, String version2);

}
