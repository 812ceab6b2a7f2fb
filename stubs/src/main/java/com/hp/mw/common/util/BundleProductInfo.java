/*
 * Stand-in for the absent maker's library class BundleProductInfo, written from its callers in this
 * project: product information read from a resource bundle.
 */
package com.hp.mw.common.util;

import com.hp.mw.common.lang.ProductInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads <code>&lt;prefix&gt;.name</code>, <code>.majorVersion</code>, <code>.minorVersion</code>,
 * <code>.patchVersion</code>, <code>.buildType</code>, <code>.buildNumber</code>,
 * <code>.buildDate</code> (yyyy-MM-dd), <code>.description</code> and <code>.copyright</code> from the
 * bundle, found through the thread's context class loader, then this class's loader. A missing
 * bundle throws MissingResourceException; a missing key gives 0 or null.
 */
public class BundleProductInfo implements ProductInfo {

    private final ResourceBundle m_bundle;
    private final String m_prefix;

    public BundleProductInfo(String bundle, String prefix) {
        this(bundle, Locale.getDefault(), prefix);
    }

    public BundleProductInfo(String bundle, Locale locale, String prefix) {
        ResourceBundle found = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                found = ResourceBundle.getBundle(bundle, locale, loader);
            } catch (MissingResourceException e) {
                // try our own loader
            }
        }
        m_bundle = found != null ? found
            : ResourceBundle.getBundle(bundle, locale, BundleProductInfo.class.getClassLoader());
        m_prefix = prefix;
    }

    private String get(String field) {
        try {
            return m_bundle.getString(m_prefix + "." + field);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private int getInt(String field) {
        String value = get(field);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getProductName() {
        return get("name");
    }

    public int getMajorVersion() {
        return getInt("majorVersion");
    }

    public int getMinorVersion() {
        return getInt("minorVersion");
    }

    public int getPatchVersion() {
        return getInt("patchVersion");
    }

    public String getBuildType() {
        return get("buildType");
    }

    public int getBuildNumber() {
        return getInt("buildNumber");
    }

    public long getBuildDate() {
        String value = get("buildDate");
        try {
            return value == null ? 0 : new SimpleDateFormat("yyyy-MM-dd").parse(value.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getDescription() {
        return get("description");
    }

    public String getCopyright() {
        return get("copyright");
    }
}
