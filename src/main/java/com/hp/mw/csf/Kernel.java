/*
 * Contract for the top-level container. It is configured with an embeddor, a name, a deployment
 * URL and a log handler, and it exposes an MBeanServer agent and an event directory that serves as
 * the service registry. It is driven through initialize, start, stop and destroy steps, each of
 * which may throw ServiceException. State and a product descriptor come from its parent
 * interfaces.
 */
package com.hp.mw.csf;

import com.hp.mw.common.util.logging.MutableLogHandler;

import java.net.URL;

import javax.management.MBeanServer;
import javax.naming.event.EventDirContext;

public interface Kernel
    extends StateProvider, StateBroadcaster, Product
{
    public void setEmbeddor(final Embeddor embeddor);
    
    public void setName(final String name);
    
    public void setDeploymentURL(final URL deploymentUrl);
    
    public void setLogHandler(final MutableLogHandler logHandler);
    
    public MutableLogHandler getLogHandler();
    
    public MBeanServer getAgent();
    
    public EventDirContext getServiceRegistry();
    
    public void initializeKernel()
        throws ServiceException;
    
    public void startKernel()
        throws ServiceException;
    
    public void stopKernel()
        throws ServiceException;
    
    public void destroyKernel()
        throws ServiceException;
}
