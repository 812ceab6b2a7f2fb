/*
 * Gives a service its view of the container. This covers its own and its parent's names, the
 * kernel, the registry, the JMX agent, the class loader and the log channel. It also offers
 * operations to start, stop or fail the service, acquire and release other services, and create
 * named threads. Children are driven through the same four lifecycle steps: initialize, start,
 * stop and destroy. Configuration and access managers are reachable from here too.
 */
package com.hp.mw.csf;

import com.hp.mw.common.util.logging.LogChannel;

import javax.naming.directory.Attributes;
import javax.naming.event.EventDirContext;

public interface ServiceContext
    extends StateProvider
{
    public String getName();
    
    public String getFullName();
    
    public String getFullParentName();
    
    public ServiceKernel getKernel();
    
    public EventDirContext getRegistry();
    
    /**
     * Accessor for the Agent.
     */
    public Agent getAgent();
    
    /**
     * Accessor for the ClassLoader.
     */
    public ClassLoader getClassLoader();
    
    
    public LogChannel getLogChannel();
    
    public void start()
        throws ServiceException;
    
    public void stop()
        throws ServiceException;
    
    public void fail(final Throwable throwable);
    
    /**
     * There are three lookups: by name, by class with an int scope and an attribute filter, or by
     * class and name with a filter; releaseService takes an object that was acquired.
     */
    public Object acquireService(final String targetName)
        throws ServiceException;
    
    public Object acquireService(final Class targetClass, final int scope, final Attributes filter)
        throws ServiceException;
    
    public Object acquireService(final Class targetClass, final String targetName, final Attributes filter)
        throws ServiceException;
    
    public void releaseService(final Object target);
    
    public Thread createThread(final Runnable target, final String name);
    
    public Object getContextProxy();
    
    public Object getContextProxy(final Object security);
    
    public void initializeChildren()
        throws ServiceException;

    public void startChildren()
        throws ServiceException;

    public void stopChildren()
        throws ServiceException;

    public void destroyChildren()
        throws ServiceException;

    public ConfigurationManager getConfigurationManager();

    public AccessManager getAccessManager();

    /**
     * Configuration access for this service itself, unlike ConfigurationManager, whose methods
     * take a URL.
     */
    public Configuration cloneConfiguration()
        throws ConfigurationException;

    public Configuration modifyConfiguration(final ConfigurationModifier configurationModifier)
        throws ConfigurationException;
}
