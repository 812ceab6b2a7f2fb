/*
 * Stand-in for the absent maker's library interface ProductInfo, written from its callers in this
 * project: the name, version and build of a product.
 */
package com.hp.mw.common.lang;

/** Describes a product: name, version, build and texts. */
public interface ProductInfo {

    String getProductName();

    int getMajorVersion();

    int getMinorVersion();

    int getPatchVersion();

    /** The build type, or null. */
    String getBuildType();

    int getBuildNumber();

    /** The build date in milliseconds since the epoch, 0 when unknown. */
    long getBuildDate();

    String getDescription();

    String getCopyright();
}
