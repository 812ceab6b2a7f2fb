/*
 * Base class that stores the ServiceContext handed to a service and gives every lifecycle and
 * reconfiguration hook an empty body, so a subclass overrides only the steps it needs.
 */
package com.hp.mw.csf;

public abstract class AbstractService
    implements Service, Animatable, Reconfigurable
{
    
    
    ///////////////////////////////////////
    // Service Implementation
    ///////////////////////////////////////
    
    public void setServiceContext(final ServiceContext context) 
        throws ServiceException
    {
        // The context is stored with no check, and getServiceContext returns null until this has
        // run.
        m_serviceContext = context;
    }
    
    public ServiceContext getServiceContext() 
    {
        return m_serviceContext;
    }
    
    ///////////////////////////////////////
    // Animatable Implementation
    ///////////////////////////////////////
    
    public void initializeService() 
        throws ServiceException
    {
    }
    
    /**
     * Start, stop and destroy do nothing here, so an overriding subclass loses nothing by not
     * calling super.
     */
    public void startService() 
        throws ServiceException
    {
    }
    
    public void stopService()
        throws ServiceException
    {
    }
    
    public void destroyService() 
        throws ServiceException
    {
    }
    
    ///////////////////////////////////////
    // Reconfigurable Implementation
    ///////////////////////////////////////
    
    public void reconfigureService()
        throws ServiceException 
    {
    }
    
    ///////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////
    
    private ServiceContext     m_serviceContext;
}
