package com.hp.mwlabs.csf;

import com.hp.mwlabs.common.lang.GenericClassLoader;

/**
 * Class loader for service classes.
 *
 */
public class ServiceClassLoader extends GenericClassLoader {

    /**
     * Fully qualified class name, kept in the same form as the other classes in this package.
     */
    public static final String CLASS = ServiceClassLoader.class.getName();


    /**
     * Creates a new class loader using the system class loader as parent.
     */
    public ServiceClassLoader() {
        // With no argument, the system class loader is used as the parent for delegation.
        this(ClassLoader.getSystemClassLoader());
    }

    /**
     * Creates a new class loader with provided parent class loader.
     */
    public ServiceClassLoader(ClassLoader parent) {
        super(parent);
    }


    /**
     * Return the package descriptor for the specified package name.
     */
    public Package getPackageDescriptor(String name) {
        // Exposes the protected ClassLoader.getPackage, so callers can read package metadata for
        // packages this loader or its parents have defined.
        return getPackage(name);
    }

}
