package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.MutableLogHandler;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.ConfigurationManager;

import javax.management.MBeanServer;
import javax.naming.event.EventDirContext;

/**
 * Kernel facilities offered to managers.
 */
public
interface ManagerContext {

    // Public Methods ----------------------------------------------------------

    /**
     * Returns the embeddor name.
     */
    public String getEmbeddorName();

    /**
     * Returns the kernel name.
     */
    public String getKernelName();

    /**
     * Returns the log handler.
     */
    public MutableLogHandler getLogHandler();

    /**
     * Returns the management agent.
     */
    public MBeanServer getAgent();

    /**
     * Returns the service registry.
     */
    public EventDirContext getServiceRegistry();

    /**
     * Returns the manager registry.
     */
    public EventDirContext getManagerRegistry();

    /**
     * Returns the configuration manager.
     */
    public ConfigurationManager getConfigurationManager();

    /**
     * Returns the access manager.
     */
    public AccessManager getAccessManager();

}
