/*
 * Minimal service contract for receiving a ServiceContext, plus two property names for the service
 * name and the class loader in a thread context.
 */
package com.hp.mw.csf;

/**
 * Defines all methods implemented by Service objects.
 *
 */
public interface Service
{
    public static final String SERVICE_NAME_THREAD_CONTEXT_PROPERTY_NAME
        = "com.hp.mw.csf.service.name";
    public static final String SERVICE_CLASS_LOADER_THREAD_CONTEXT_PROPERTY_NAME
        = "com.hp.mw.csf.service.class-loader";
    
    public void setServiceContext(final ServiceContext serviceContext)
        throws ServiceException;
}
