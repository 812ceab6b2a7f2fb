/*
 * ProductDescriptor backed by BundleProductInfo, built from a resource name, a product name and an
 * optional locale.
 */
package com.hp.mw.csf;

import com.hp.mw.common.util.BundleProductInfo;

import java.util.Locale;

public class ProductDescriptorSupport
    extends  BundleProductInfo
    implements ProductDescriptor
{
    public static final String CLASS = ProductDescriptorSupport.class.getName();

    public ProductDescriptorSupport(String resourceName,
                                    String name,
                                    Locale locale)
    {
        // Watch the order: the superclass takes the locale before the name, unlike this
        // constructor.
        super(resourceName, locale, name);
    }

    public ProductDescriptorSupport(String resourceName, String name)
    {
        super(resourceName, name);
    }

}
