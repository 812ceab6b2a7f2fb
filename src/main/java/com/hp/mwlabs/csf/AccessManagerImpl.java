package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.States;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.security.AccessProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.security.auth.login.AppConfigurationEntry;

/**
 * Kernel manager that maps calling services to access providers and installs itself as the
 * JVM-wide JAAS configuration.
 */
public class AccessManagerImpl
    implements Manager
{


    private final static String CLASS = AccessManagerImpl.class.getName();
    private final static String NAME = "access";


    private ManagerContext m_context;
    private AccessManagerConfig m_config;
    private Bean m_bean;
    private ObjectName m_mbeanName;
    private LogChannel m_channel;

    /** Creates a new instance of AccessManagerImpl */
    public AccessManagerImpl() {
        super();
    }

    // Manager implementation
    //**********************************************************************************************

    /**
     * Manager initialization layer. Called by the embeddor to let the manager initialize itself
     * and discover its dependencies.<br>
     *
     * @exception ServiceException A fatal error has occured during creation.
     */
    public void initializeManager(ManagerAnchor anchor, Configuration config) throws ServiceException {
        Hashtable properties;

        try {
            // Cache context
            m_context = anchor.getContext();
            // The channel must be set first, because every later step, including reconfigure, logs
            // through it.
            m_channel = m_context.getLogHandler().getChannel(NAME);
            m_channel.info(CLASS, "MSG_INITIALIZING");

            // Load configuration
            m_config = new AccessManagerConfig(m_context.getConfigurationManager(), config);

            // Reconfigure
            reconfigure(config);

            // Create the public access manager
            m_bean = new Bean(this);

            // Set the JAAS configuration
            javax.security.auth.login.Configuration.setConfiguration(m_bean);

            // Beans
            properties = new Hashtable();
            properties.put("name", NAME);
            properties.put("type", "csf.krnl.mgr.access");
            m_mbeanName = new ObjectName(m_context.getEmbeddorName(), properties);

            // Register MBeans
            m_context.getAgent().registerMBean(new ExtendedModelMBean(this), m_mbeanName);

            // Done
            m_channel.info(CLASS, "MSG_INITIALIZED");
        } catch (Throwable e) {
            // Any failure, including an unchecked one, is wrapped as ServiceException code 100,
            // and the partly set fields are left as they are.
            throw new ServiceException(CLASS, 100, e);
        }
    }

    /**
     * Manager reconfiguration layer. Notifies the manager when its configuration has changed.
     *
     * @param config The new configuration.
     * @exception ConfigurationException A fatal error has occured during configuration loading.
     */
    public synchronized void reconfigureManager(Configuration config) throws ConfigurationException {
        // Needs initializeManager to have run first; before that m_channel is null.
        m_channel.info(CLASS, "MSG_RECONFIGURING");
        reconfigure(config);
        m_channel.info(CLASS, "MSG_RECONFIGURED");
    }

    /**
     * Manager destruction layer. Calling this method destroys the service. As a
     * consequence:
     * <ul>
     * <li>all MBeans are gone and JMX clients cannot get access anymore.
     * </ul>
     *
     * @exception ServiceException A fatal error has occured during destruction.
     */
    public void destroyManager() throws ServiceException {
        try {
            m_channel.info(CLASS, "MSG_DESTROYING");

            // Unregister MBeans
            m_context.getAgent().unregisterMBean(m_mbeanName);

            // Done
            m_channel.info(CLASS, "MSG_DESTROYED");
        } catch (Throwable e) {
            throw new ServiceException(CLASS, 101, e);
        }
    }

    public Object getPublicManager() {
        return m_bean;
    }

    // State management
    //**********************************************************************************************

    /**
     * Refreshes the access providers database.
     */
    public synchronized void refresh() {
        m_bean.refresh();
    }

    // Utility methods
    //**********************************************************************************************

    /**
     * Reconfiguration layer.
     *
     * @param config The new configuration.
     * @exception ConfigurationException A fatal error has occured during configuration loading.
     */
    protected synchronized void reconfigure(Configuration config) throws ConfigurationException {
        try {
            // The write lock covers the update and the change checks, so readers never see a
            // half-updated configuration.
            m_config.lockForWrite();
            m_config.update(config);

            // Check what has changed

            // Default access provider name
            if (!m_config.defaultAccessProviderHasChanged());
            else if (!ConfigurationSupport.isEmpty(m_config.getDefaultAccessProvider()))
                m_channel.info(CLASS, "MSG_DEFAULT_ACCESS_PROVIDER_CHANGED", m_config.getDefaultAccessProvider());
            else
                m_channel.info(CLASS, "MSG_DEFAULT_ACCESS_PROVIDER_REMOVED");
        } finally {
            m_config.unlock();
        }
    }

    /**
     * Returns the default access provider's service name.
     */
    public String getDefaultAccessProvider() {
        return m_config.getDefaultAccessProvider();
    }

    /**
     * Returns the default default access provider service.
     * @return AccessProvider
     */
    private AccessProvider getDefaultAccessProviderService() {
        ServiceManager sm;
        AccessProvider accessProvider;

        accessProvider = null;

        // Check if a default access provider has been specified
        String serviceName = m_config.getDefaultAccessProvider();
        // With no default name configured this returns null, and callers log an error.
        if (!ConfigurationSupport.isEmpty(serviceName)) {

            // Lookup service
            try {
                sm = (ServiceManager)m_context.getManagerRegistry().lookup(serviceName);
                // A default provider that is not running is started on demand; if starting fails,
                // only an error is logged and the service is still returned.
                if (!sm.getServiceHandle().getState().equals(States.STATE_RUNNING))  {
                    // Start the service if it is not running yet
                    try {
                        sm.startService();
                    } catch (Throwable e) {
                        m_channel.error(CLASS, "MSG_DEFAULT_ACCESS_PROVIDER_CANNOT_BE_STARTED", serviceName);
                    }
                }

                // Get the manager's public interface
                accessProvider = (AccessProvider)sm.getService();
            } catch (NamingException e) {
                m_channel.error(CLASS, "MSG_DEFAULT_ACCESS_PROVIDER_NOT_FOUND", serviceName);
            }
        }
        return accessProvider;
    }

    // Inner classes
    //**********************************************************************************************

    private static class Bean
        extends javax.security.auth.login.Configuration
        implements AccessManager
    {
        private final AccessManagerImpl accessManager;
        /**
         * Synchronized itself: register and unregister are not synchronized, unlike the
         * Configuration methods.
         */
        private java.util.Map m_mapping; // Service name -> AccessProvider

        /** Creates a new instance of Bean */
        public Bean(AccessManagerImpl accessManager) {
            super();

            this.accessManager = accessManager;
            m_mapping = java.util.Collections.synchronizedMap(new HashMap());
        }

        private String getCallingServiceName() {
            // The calling service is known only from the thread's context property; when it is
            // absent, lookups fall back to the default provider.
            return (String)ThreadContextManager.getContextProperty("com.hp.mw.csf.service.name", null);
        }

        public AccessProvider getAccessProvider() {
            String serviceName;
            AccessProvider accessProvider;

            // Get service name from thread's current context
            serviceName = getCallingServiceName();
            if (serviceName != null)
                accessProvider = (AccessProvider)m_mapping.get(serviceName);
            else
                accessProvider = null;
            // A calling service without its own registration also uses the default provider, which
            // may trigger a service start.
            if (accessProvider == null)
                accessProvider = accessManager.getDefaultAccessProviderService(); // Default access provider

            return accessProvider;
        }

        // Configuration implementation
        //******************************************************************************************

        public synchronized AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
            AccessProvider accessProvider;
            AppConfigurationEntry[] result;

            accessProvider = getAccessProvider();
            if (accessProvider == null) {
                accessManager.m_channel.log(LogConstants.LOG_LEVEL_ERROR, AccessManagerImpl.CLASS, 300, getCallingServiceName());
                // Returning null tells JAAS that no entries exist for the application, so the
                // login fails.
                result = null;
            } else {
                result = accessProvider.getAppConfigurationEntry(applicationName);
            }
            return result;
        }

        public synchronized void refresh() {
            AccessProvider accessProvider;

            accessProvider = getAccessProvider();
            if (accessProvider == null) {
                accessManager.m_channel.log(LogConstants.LOG_LEVEL_ERROR, AccessManagerImpl.CLASS, 301, getCallingServiceName());
            } else {
                accessProvider.refresh();
            }
        }

        // AccessManager implementation
        //******************************************************************************************

        public void register(AccessProvider accessProvider) {
            String serviceName;

            // Get service name from thread's current context
            serviceName = getCallingServiceName();
            if (serviceName != null) {
                // Register
                m_mapping.remove(serviceName);
                m_mapping.put(serviceName, accessProvider);

                accessManager.m_channel.log(LogConstants.LOG_LEVEL_INFO, AccessManagerImpl.CLASS, 200, serviceName);
            } else {
                accessManager.m_channel.log(LogConstants.LOG_LEVEL_ERROR, AccessManagerImpl.CLASS, 201);
            }
        }

        public void unregister() {
            String serviceName;

            // Get service name from thread's current context
            serviceName = getCallingServiceName();
            if (serviceName != null) {
                // Unregister
                m_mapping.remove(serviceName);

                accessManager.m_channel.log(LogConstants.LOG_LEVEL_INFO, AccessManagerImpl.CLASS, 202, serviceName);
            } else {
                accessManager.m_channel.log(LogConstants.LOG_LEVEL_ERROR, AccessManagerImpl.CLASS, 203);
            }
        }
    }
}
