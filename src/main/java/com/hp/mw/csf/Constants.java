/*
 * String names of descriptor elements and attributes, kept in one place so that code reading
 * descriptors uses one spelling.
 */
package com.hp.mw.csf;

public interface Constants
{
    // Descriptor Elements
    public static final String TAG_KERNEL = "Kernel";
    /**
     * The element names Kernel, Partition and Service equal the SERVICE_TYPE constants in
     * ServiceDescriptor.
     */
    public static final String TAG_PARTITION = "Partition";
    public static final String TAG_SERVICE = "Service";
    public static final String TAG_CLASSPATH = "ClassPath";
    public static final String TAG_ARCHIVE = "Archive";
    public static final String TAG_CONFIG = "Configuration";

    // Descriptor Attributes
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_INTERFACE = "interface";
    public static final String ATTRIBUTE_CLASS = "class";
    public static final String ATTRIBUTE_VERSION = "version";
    public static final String ATTRIBUTE_URL = "url";
    public static final String ATTRIBUTE_SOURCE = "source";
    public static final String ATTRIBUTE_RELOAD = "reload";

}
