/*
 * Read-only description of a deployable unit. It gives the unit's type (one of the three
 * SERVICE_TYPE values), name, attributes, implementation string, versioned interfaces, exported
 * and imported versioned packages, channel, archives and configuration entry. It also gives the
 * URLs of its archive and descriptor. Archives and configuration each carry a URL and an Integer
 * reload value.
 */
package com.hp.mw.csf;

import javax.naming.directory.Attributes;

public interface ServiceDescriptor
{
    public static final String SERVICE_TYPE_KERNEL       = "Kernel";
    public static final String SERVICE_TYPE_PARTITION    = "Partition";
    public static final String SERVICE_TYPE_CUSTOM       = "Service";
    
    
    public String       getType();
    
    public String       getName();
    
    public Attributes   getAttributes();
    
    public String       getImplementation();
    
    public Interface[]  getInterfaces();
    
    public Package[]    getExports();
    
    public Package[]    getImports();
    
    public String       getChannel();
    
    public Archive[]    getArchives();
    
    public Configuration getConfiguration();
    
    public String       getArchiveURL();
    
    public String       getDescriptorURL();
    
    
    public interface Interface
    {
        public String getName();
        
        public String getVersion();
    }
    
    /**
     * Inside this interface this nested type shadows java.lang.Package, so Package[] in getExports
     * and getImports means this type.
     */
    public interface Package
    {
        public String getName();
        
        public String getVersion();
    }
    
    public interface Archive
    {
        public String getURL();
        
        public String getSourceURL();
        
        /**
         * Integer rather than int, so reload can be null.
         */
        public Integer getReload();
    }
    
    /**
     * This nested type shadows the package's Configuration interface inside ServiceDescriptor, so
     * getConfiguration returns this URL-and-reload form rather than the full Configuration.
     */
    public interface Configuration
    {
        public String getURL();
        
        public Integer getReload();
    }
}
