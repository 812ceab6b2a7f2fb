/*
 * Declares package installation for a service through its class loader, version lookup by package
 * or class name, and comparison of two version strings.
 */
package com.hp.mwlabs.csf;

public
interface PackageManager {

    // Public Methods ----------------------------------------------------------

    public String installPackage(String service, String packageName, String version,
        ServiceClassLoader classloader);

    public String getPackageVersion(String packageName);

    public String getClassVersion(String className);

    public int compareVersions(String version1, String version2);

}
