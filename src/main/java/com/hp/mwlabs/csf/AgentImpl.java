package com.hp.mwlabs.csf;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.LocalizedJMRuntimeException;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.security.AuthorizationFailedException;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.collectors.AbstractCollector;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.common.util.ReaderWriterLockUnheldException;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.jmx.connector.tcp.ConnectorServer;
import com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The real <code>Agent</code> implementation for the CSF runtime
 * environment. This class is the implementation of CSF's
 * <code>Agent</code> kernel component. It implements the <code>Agent</code>
 * as the extension to a JMX  <code>MBeanServer</code> instance.
 *
 *
 */
public class AgentImpl extends ExtendedMBeanServerImpl
        implements Manager, SecureMBeanServer {
    /** Declaration of this Class's Name for use with the Logging facility **/
    public static final String CLASS = AgentImpl.class.getName();

    /** Value of the name key property of this manager's MBean **/
    private static final String NAME = "agent";

    // Member variables

    // - Logging facilities
    /** Handle to log channel **/
    private LogChannel m_channel = LogChannelFactory.getChannel();

    // - Configuration
    /** MBean name used to register the manager within the MBeanServer **/
    private ObjectName m_mbeanName;
    
    /**
     * Key properties (embeddor and location) of this agent
     */
    private Hashtable m_keyProperties;
    
    /** Handle to anchor ins service manager **/
    public ManagerAnchor m_anchor;

    /** Handle to service mgr context **/
    private ManagerContext m_context;

    /** Handle to agent config **/
    private AgentConfig m_config;

    // - Thread context
    /** Thread context information (used when making service calls) **/
    private Map m_threadContext;

    // - IPC junk
    /** Login contexts keyed by the logged in subject **/
    private HashMap m_loginContexts;

    /** IPC server **/
    private ConnectorServer m_connector;

	// - Access Service stuff
	// reference to instantiated access provider
    private AccessProvider m_accessProvider;

    // Construction

    /**
     * The default constructor.
     * Creates and instance of the implementation.
     *
     * @throws JMException a secure mbean server exception occurred
     */
    public AgentImpl() throws JMException {

    }

    // Manager methods

    /**
     * Initializes this manager. This involves creating IPC
     * channel and MBean object and registers them so that they are
     * made public.
     *
     * @param anchor the ManagerAnchor for the service manager
     * @param config the Configuration for the manager
     * @exception ServiceException an error was encountered
     */
    public synchronized void initializeManager(ManagerAnchor anchor,
            Configuration config) throws ServiceException {
        m_channel.info(CLASS, "MSG_INITIALIZING");

        // m_config must exist before reconfigureManager runs, because that method locks it first.
        try {
            // Save handle to anchor
            m_anchor = anchor;

            // Obtain handle to context
            m_context = anchor.getContext();

            // Create handle to agent config wrapper
            m_config = new AgentConfig(anchor, m_context.getConfigurationManager(),
                    config);

            // Reconfigure manager
            reconfigureManager(config);

            // Construct thread context
            m_threadContext = new HashMap();
            // For example, kernel name "k1" gives the service name "k1-agent".
            m_threadContext.put("com.hp.mw.csf.service.name",
                    new StringBuffer()
                            .append(m_context.getKernelName())
                            .append("-agent").toString());
            
            /*
             * Record the embeddor and location key properties, then give
             * this MBean a type and a name conforming to the JMX spec
             */
            m_keyProperties = new Hashtable(2);
            m_keyProperties.put("embeddor", m_context.getEmbeddorName());
            try {
                // If the local host cannot be resolved, location is simply left out and only
                // embeddor is recorded.
                m_keyProperties.put("location", InetAddress.getLocalHost()
                        .getHostAddress());
            } catch (UnknownHostException e) { // should never happen because
                // loopback interface should be always available
            }
            Hashtable table = new Hashtable();
            table.put("name", NAME);
            table.put("type", "csf.krnl.mgr.agent");

            // The embeddor name is the domain. For example, embeddor "e1" gives
            // "e1:name=agent,type=csf.krnl.mgr.agent", before extendMBeanName is applied on
            // registration.
            m_mbeanName = new ObjectName(m_context.getEmbeddorName(), table);

            // Register MBean
            registerMBean(new ExtendedModelMBean(m_config), m_mbeanName);
        } catch (ServiceException e1) {
            // Service exceptions pass through unchanged. Anything else is wrapped with code 10.
            throw e1;
        } catch (Throwable e2) {
            throw new ServiceException(CLASS, 10, e2);
        }

        m_channel.info(CLASS, "MSG_INITIALIZED");
    }

    /**
     * Reconfigures this manager. This involves restarting
     * the IPC server. All incoming requests are stopped and all
     * outstanding requests are completed.
     *
     * @param config the configuration to be applied to the manager
     * @exception ConfigurationException an error was encountered
     */
    public synchronized void reconfigureManager(Configuration config)
            throws ConfigurationException {
        m_channel.info(CLASS, "MSG_RECONFIGURING");

        try {
            // The write lock keeps readers such as securityCheck from seeing a half-applied
            // configuration.
            m_config.lockForWrite();

            // Update config wrapper
            m_config.update(config);

            // Conditionally, blow away the login context and access manager
            if (m_config.securityHasChanged()) {
                // A change in security settings drops every recorded login, so subjects must log
                // in again. It also drops the cached provider, so the next check binds the newly
                // configured one.
                m_loginContexts = new HashMap();
                m_accessProvider = null;

            }

            // A null connector means this is the first call, from initializeManager. The connector
            // is then started even if the connector settings report no change.
            if (m_connector == null || m_config.connectorHasChanged()) {
                // Blow away connector server
                if (m_connector != null)
                    m_connector.shutdown(30000);

                if (m_config.getConnectorEnabled()) {
                    // Create new connector server
                    m_connector = new ConnectorServer(this);

                    // Startup servicing thread
                    try {
                        m_connector.startup(m_config.getConnectorInetAddress(),
                                m_config.getConnectorPort(),
                                m_config.getConnectorBacklog());
                    } catch (ConnectionException e) {
                        // The address and port are attached so the failure names the endpoint that
                        // could not be bound.
                        throw new ConfigurationException(
                                CLASS,
                                "CONNECTOR_FAILED",
                                e, m_config.getConnectorAddress(),
                                new Integer(m_config.getConnectorPort()));
                    }

                    m_channel
                            .status(
                                    CLASS,
                                    "CONNECTOR_STARTED",
                                    m_config.getConnectorAddress(),
                                    new Integer(m_config.getConnectorPort()));
                }
            }
        } finally {
            try {
                // A failed unlock is only printed, so the original exception, if any, still
                // propagates.
                m_config.unlock();
            } catch (ReaderWriterLockUnheldException e) {
                e.printStackTrace();
            }
        }

        // Log status
        m_channel.info(CLASS, "MSG_RECONFIGURED");
    }

    /**
     * Destroys this manager. All outstanding requests are completed.
     *
     * @exception ServiceException an error was encountered
     */
    public synchronized void destroyManager() throws ServiceException {
        m_channel.info(CLASS, "MSG_DESTROYING");

        try {
            // Unregister this object
            if (m_mbeanName != null) {
                // Unregistering goes through the context's agent and needs m_context, so it must
                // come before m_context is cleared.
                m_context.getAgent().unregisterMBean(m_mbeanName);
            }

            // Destroy IPC interface
            if (m_connector != null) {
                m_connector.shutdown(30000);
                m_channel.info(CLASS, "CONNECTOR_STOPPED");
                m_connector = null;
            }

            // Destroy login contexts
            if (m_loginContexts != null) {
                m_loginContexts.clear();
                m_loginContexts = null;
            }

            // Destroy thread context
            if (m_threadContext != null) {
                m_threadContext.clear();
                m_threadContext = null;
            }

            // Once cleared, any method that reads m_config or m_context must not be called until
            // initializeManager runs again.
            m_config = null;
            m_context = null;
        } catch (Throwable e) {
            throw new ServiceException(CLASS, 11, e);
        }

        // Log status
        m_channel.info(CLASS, "MSG_DESTROYED");

    }

    /*
     * (non-Javadoc)
     *
     * @see Manager#getPublicManager()
     */
    public Object getPublicManager() {
        // Callers receive the agent itself, so every access still goes through the role checks
        // above.
        return this;
    }

    // MBeanServer methods

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#getAttribute(javax.management.ObjectName,
     *      java.lang.String)
     */
    public Object getAttribute(ObjectName name, String attributeName)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException {
        ModelMBeanAttributeInfo attribute = null;
        Descriptor descriptor = null;
        ModelMBeanInfo mbeanInfo = null;
        Object resp = null;
        String[] roles = null;

        // See if the request is allowed
        try {
            // The superclass lookup is used on purpose. Calling this.getMBeanInfo would also
            // demand the query roles before the getter roles are even read.
            resp = super.getMBeanInfo(name);
            // Only model MBeans carry role descriptors. For any other MBean no role check is made
            // and the read goes straight to the superclass.
            if (resp instanceof ModelMBeanInfo) {
                mbeanInfo = (ModelMBeanInfo) resp;
                attribute = mbeanInfo.getAttribute(attributeName);

                if (attribute == null)
                    throw new LocalizedJMRuntimeException(
                            CLASS,
                            "MBEAN_ATTRIBUTE_INFO_NOT_FOUND",
                            name, attributeName);

                descriptor = attribute.getDescriptor();

                if (descriptor == null)
                    throw new LocalizedJMRuntimeException(
                            CLASS,
                            "MBEAN_ATTRIBUTE_DESCRIPTOR_NOT_FOUND",
                            name, attributeName);

                roles = (String[]) descriptor.getFieldValue("getterRoles");

                if (!securityCheck(roles, getEnforceWithoutSecurityService(mbeanInfo)))
                    throw new AuthorizationFailedException(CLASS, 32);
            }
        } catch (IntrospectionException e) {
            throw new JMRuntimeException(e.getMessage());
        }

        // Call superclass
        resp = super.getAttribute(name, attributeName);

        return resp;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#getAttributes(javax.management.ObjectName,
     *      java.lang.String[])
     */
    public AttributeList getAttributes(ObjectName name, String[] names)
            throws InstanceNotFoundException, ReflectionException {
        ModelMBeanAttributeInfo info = null;
        boolean allowed = true;
        ModelMBeanInfo mbeanInfo = null;

        // See if the request is allowed
        try {
            MBeanInfo resp = super.getMBeanInfo(name);
            if (resp instanceof ModelMBeanInfo)
                mbeanInfo = (ModelMBeanInfo) resp;

        } catch (IntrospectionException e) {
            throw new JMRuntimeException(e.getMessage());

        }

        if (names != null && mbeanInfo != null) {
            for (int i = 0; i < names.length; i++) {
                try {

                    info = mbeanInfo.getAttribute(names[i]);

                } catch (Exception e) {
                    // Names whose info cannot be looked up are skipped. The superclass reports on
                    // them itself.
                    continue;
                }

                // Unknown attributes are not returned by the superclass
                if (info == null)
                    continue;

                Descriptor descriptor = info.getDescriptor();
                // A known attribute with no descriptor counts as denied. One denial rejects the
                // whole request rather than filtering it down to the permitted names.
                allowed = descriptor != null && securityCheck(
                        (String[]) descriptor.getFieldValue(
                                "getterRoles"), getEnforceWithoutSecurityService(mbeanInfo));

                // The first denial ends the scan, since the outcome can no longer change.
                if (!allowed)
                    break;
            }
        }

        if (!allowed)
            throw new AuthorizationFailedException(CLASS, 32);

        // Call superclass
        return super.getAttributes(name, names);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#setAttribute(javax.management.ObjectName,
     *      javax.management.Attribute)
     */
    public void setAttribute(ObjectName name, Attribute attribute)
            throws MBeanException, InstanceNotFoundException,
            AttributeNotFoundException, InvalidAttributeValueException,
            ReflectionException {
    	
        ModelMBeanAttributeInfo attrInfo = null;
        Descriptor descriptor = null;
        ModelMBeanInfo mbeanInfo = null;
        String[] roles = null;

        // See if the request is allowed
        try {
            MBeanInfo resp = super.getMBeanInfo(name);
            if (resp instanceof ModelMBeanInfo)
                mbeanInfo = (ModelMBeanInfo) resp;

        } catch (IntrospectionException e) {
            throw new JMRuntimeException(e.getMessage());

        }

        if (mbeanInfo != null) {
            attrInfo = mbeanInfo.getAttribute(attribute.getName());

            if (attrInfo == null)
                throw new LocalizedJMRuntimeException(
                        CLASS,
                        "MBEAN_ATTRIBUTE_INFO_NOT_FOUND",
                        name, attribute.getName());

            descriptor = attrInfo.getDescriptor();

            if (descriptor == null)
                throw new LocalizedJMRuntimeException(
                        CLASS,
                        "MBEAN_ATTRIBUTE_DESCRIPTOR_NOT_FOUND",
                        name, attribute.getName());

            roles = (String[]) descriptor.getFieldValue("setterRoles");
        }

        // roles is still null for non-model MBeans, and securityCheck allows null roles. Such
        // MBeans are writable without a role check.
        if (!securityCheck(roles, getEnforceWithoutSecurityService(mbeanInfo)))
            throw new AuthorizationFailedException(CLASS, 34);

        // Call superclass
        super.setAttribute(name, attribute);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#setAttributes(javax.management.ObjectName,
     *      javax.management.AttributeList)
     */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException {
        ModelMBeanAttributeInfo info = null;
        boolean allowed = true;
        ModelMBeanInfo mbeanInfo = null;
    	
        // See if the request is allowed
        try {
            MBeanInfo resp = super.getMBeanInfo(name);
            if (resp instanceof ModelMBeanInfo)
                mbeanInfo = (ModelMBeanInfo) resp;
        } catch (IntrospectionException e) {
            throw new JMRuntimeException(e.getMessage());
        }

        if (attributes != null && mbeanInfo != null) {
            for (Iterator i = attributes.iterator(); i.hasNext();) {
                Attribute attribute;
                try {
                    // A list entry that is not an Attribute throws ClassCastException here. It is
                    // skipped like an unknown name.
                    attribute = (Attribute) i.next();

                    if (attribute == null)
                        continue;

                    info = mbeanInfo.getAttribute(attribute.getName());
                } catch (Exception e) {
                    continue;
                }

                // Unknown attributes are not set by the superclass
                if (info == null)
                    continue;

                Descriptor descriptor = info.getDescriptor();
                // As in getAttributes, a missing descriptor denies the whole batch.
                allowed = descriptor != null && securityCheck(
                        (String[]) descriptor.getFieldValue(
                                "setterRoles"), getEnforceWithoutSecurityService(mbeanInfo));

                if (!allowed)
                    break;
            }
        }

        if (!allowed)
            throw new AuthorizationFailedException(CLASS, 34);
        else
            return super.setAttributes(name, attributes);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#invoke(javax.management.ObjectName,
     *      java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(ObjectName name, String operation, Object[] parameters,
            String[] signature) throws InstanceNotFoundException,
            MBeanException, ReflectionException {
        ModelMBeanOperationInfo opInfo = null;
        Descriptor descriptor = null;
        ModelMBeanInfo mbeanInfo = null;
        Object resp = null;
        String[] roles = null;

        // See if the request is allowed
        try {
            resp = super.getMBeanInfo(name);
            if (resp instanceof ModelMBeanInfo)
                mbeanInfo = (ModelMBeanInfo) resp;

        } catch (IntrospectionException e) {
            throw new JMRuntimeException(e.getMessage());

        }

        if (mbeanInfo != null) {
            // The operation is matched by name only, so overloads with different signatures share
            // one descriptor and one set of roles.
            opInfo = mbeanInfo.getOperation(operation);

            if (opInfo == null)
                throw new LocalizedJMRuntimeException(
                        CLASS,
                        "MBEAN_OPERATION_INFO_NOT_FOUND",
                        name, operation);

            descriptor = opInfo.getDescriptor();

            if (descriptor == null)
                throw new LocalizedJMRuntimeException(
                        CLASS,
                        "MBEAN_OPERATION_DESCRIPTOR_NOT_FOUND",
                        name, operation);

            roles = (String[]) descriptor.getFieldValue("roles");
        }

        // As in setAttribute, operations on non-model MBeans pass with null roles.
        if (!securityCheck(roles, getEnforceWithoutSecurityService(mbeanInfo)))
            throw new AuthorizationFailedException(CLASS, 31);

        // Call superclass
        return super.invoke(name, operation, parameters, signature);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#addNotificationListener(javax.management.ObjectName,
     *      javax.management.NotificationListener,
     *      javax.management.NotificationFilter, java.lang.Object)
     */
    public void addNotificationListener(ObjectName name,
            NotificationListener listener, NotificationFilter filter,
            Object handback) throws InstanceNotFoundException {
        // See if this call is allowed
            if (!securityCheck(m_config.getListenerRoles(), true))
                throw new AuthorizationFailedException(CLASS, 35);

        // Call superclass
        super.addNotificationListener(name, listener, filter, handback);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#addNotificationListener(javax.management.ObjectName,
     *      javax.management.ObjectName,
     *      javax.management.NotificationFilter, java.lang.Object)
     */
    public void addNotificationListener(ObjectName name, ObjectName listener,
            NotificationFilter filter, Object handback)
            throws InstanceNotFoundException {
        // See if this call is allowed
        if (!securityCheck(m_config.getListenerRoles(), true))
            throw new AuthorizationFailedException(CLASS, 35);

        // Call superclass
        super.addNotificationListener(name, listener, filter, handback);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#removeNotificationListener(javax.management.ObjectName,
     *      javax.management.NotificationListener)
     */
    public void removeNotificationListener(ObjectName name,
            NotificationListener listener) throws InstanceNotFoundException,
            ListenerNotFoundException {
        if (!securityCheck(m_config.getListenerRoles(), true))
            throw new AuthorizationFailedException(CLASS, 36);

        // Call superclass
        super.removeNotificationListener(name, listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#removeNotificationListener(javax.management.ObjectName,
     *      javax.management.ObjectName)
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException {
        // See if this call is allowed
        if (!securityCheck(m_config.getListenerRoles(), true))
            throw new AuthorizationFailedException(CLASS, 36);

        // Call superclass
        super.removeNotificationListener(name, listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#getMBeanCount()
     */
    public Integer getMBeanCount() {
        // The count is gated by the listener roles, as the notification methods are, not by the
        // query roles.
        if (!securityCheck(m_config.getListenerRoles(), true))
            throw new AuthorizationFailedException(CLASS, 37);

        // Call superclass
        return super.getMBeanCount();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#getMBeanInfo(javax.management.ObjectName)
     */
    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException {
        // See if this call is allowed
        if (!securityCheck(m_config.getQueryRoles(), true))
            throw new AuthorizationFailedException(CLASS, 38);

        // Call superclass
        return super.getMBeanInfo(name);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#getObjectInstance(javax.management.ObjectName)
     */
    public ObjectInstance getObjectInstance(ObjectName name)
            throws InstanceNotFoundException {
        // See if this call is allowed
        if (!securityCheck(m_config.getQueryRoles(), true))
            throw new AuthorizationFailedException(CLASS, 39);

        // Call superclass
        return super.getObjectInstance(name);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#isInstanceOf(javax.management.ObjectName,
     *      java.lang.String)
     */
    public boolean isInstanceOf(ObjectName name, String className)
            throws InstanceNotFoundException {
        // See if this call is allowed
        if (!securityCheck(m_config.getQueryRoles(), true))
            throw new AuthorizationFailedException(CLASS, 40);

        // Call superclass
        return super.isInstanceOf(name, className);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#isRegistered(javax.management.ObjectName)
     */
    public boolean isRegistered(ObjectName name) {
        // See if this call is allowed
        if (!securityCheck(m_config.getQueryRoles(), true))
            throw new AuthorizationFailedException(CLASS, 41);

        // Call superclass
        return super.isRegistered(name);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#queryMBeans(javax.management.ObjectName,
     *      javax.management.QueryExp)
     */
    public Set queryMBeans(ObjectName name, QueryExp query) {
        // See if this call is allowed
        if (!securityCheck(m_config.getQueryRoles(), true))
            throw new AuthorizationFailedException(CLASS, 42);

        // Call superclass
        return super.queryMBeans(name, query);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#queryNames(javax.management.ObjectName,
     *      javax.management.QueryExp)
     */
    public Set queryNames(ObjectName name, QueryExp query) {
        // See if this call is allowed
        if (!securityCheck(m_config.getQueryRoles(), true))
            throw new AuthorizationFailedException(CLASS, 43);

        // Call superclass
        return super.queryNames(name, query);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#registerMBean(java.lang.Object,
     *      javax.management.ObjectName)
     */
    public ObjectInstance registerMBean(Object object, ObjectName name)
            throws InstanceAlreadyExistsException,
            MBeanRegistrationException, NotCompliantMBeanException {
    	
    	// Check whether we can assign this MBean to this manager.
		if (this.m_context != null) {
    		// Names are only checked and extended once a context exists. This includes the agent's
    		// own MBean, which initializeManager registers after setting m_context. Before that,
    		// names are registered unchanged.
    		try {
    			this.checkMBeanName(name);

    			/*
    			 * Modify the MBeanName in way to have a robust and unique
    			 * MBean name that belongs to this embedded agent
    			 */
    			name = this.extendMBeanName(name);
    		} catch (MalformedObjectNameException e) {
    			// A name rejected by checkMBeanName or extendMBeanName surfaces as a registration
    			// failure.
    			throw new MBeanRegistrationException(e, e
    					.getLocalizedMessage());
    		}
    	}
    	
        // Call superclass
        return super.registerMBean(object, name);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.hp.mwlabs.jmx.mbeanserver.ExtendedMBeanServerImpl#unregisterMBean(javax.management.ObjectName)
     */
    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException,
    														  MBeanRegistrationException {
    	try {
    		// Try to unregister without extend the name. 
    		super.unregisterMBean(name);
    	} catch (InstanceNotFoundException infe) {
    		// The plain name is tried first. The extended form is only a fallback, and a failed
    		// fallback rethrows the first InstanceNotFoundException. With the identity
    		// extendMBeanName below, the retry repeats the same name.
    		try {
    			// check for not accidentally using an extended name and give it a new try
    			super.unregisterMBean(this.extendMBeanName(name));
    		} catch (Exception e) {
    			// the retry failed as well, so report the original failure
    			throw infe;
    		}
    	} 	
    }

    /**
	 * Check the MBean name and the associated service name to into this current
	 * agent. Empty here; Can be overwritten in subclasses.
	 * 
	 * @param mbeanName
	 *            the MBeanName for the MBean.
	 * @throws MalformedObjectNameException
	 *             if the new MBean name is not correct
	 */
    protected void checkMBeanName(ObjectName mbeanName) throws MalformedObjectNameException {
    	// empty here
    } 
    
    /**
	 * Extends the MBeanName for the MBean in order to retrieve this current
	 * agent. Sub class may overwrite. For this implementation,
	 * MalformedObjectNameException will never be thrown. This method can be
	 * overwritten in order to extends the MBean name.
	 * 
	 * @return the MBean name extended.
	 * @param mbeanName
	 *            the MBeanName for the MBean.
	 */
    protected ObjectName extendMBeanName(ObjectName mbeanName) throws MalformedObjectNameException {
    	// Returning the name unchanged makes registration names and unregister retries identical
    	// unless a subclass overrides this.
    	return mbeanName;
    } 

	// Private methods

    /**
     * To get instance of access provider.
     * Returns an instance of configured access provider
     * @throws ServiceException an error was encountered binding to service registry
     */
    private synchronized AccessProvider getAccessProvider() throws ServiceException {

	// Create security manager (depending on configuration)
	try {
	    m_config.lockForRead();

	    // The provider is bound once and then cached until a security change in reconfigureManager
	    // clears it.
	    if (m_accessProvider == null) {
		AccessManager accessManager = m_context.getAccessManager();
		Context serviceRegistry = m_context.getServiceRegistry();

		// Bind to provider
		try {
		    // The registry entry is named by the configured security provider. An object that is
		    // not an AccessProvider leaves the cache null, which securityCheck reports as error
		    // 22.
		    Object provider = serviceRegistry.lookup(m_config.getSecurityProvider());

		    // Set access manager
		    if (AccessProvider.class.isInstance(provider)) {
			m_accessProvider = (AccessProvider) provider;
			m_channel.log(LogConstants.LOG_LEVEL_INFO, 
				      CLASS,
				      21,
				      m_config.getSecurityProvider());

			// Registration with the access manager happens only when a provider is first bound,
			// never on cache hits.
			accessManager.register(m_accessProvider);
		    }
		} catch (NamingException e) {
		    // A naming failure is reported with the provider name, so the misconfigured entry can
		    // be identified.
		    throw new ServiceException(CLASS, 
					       22,
					       m_config.getSecurityProvider());
		}
	    }
	} finally {
	    try {
		    m_config.unlock();
	    } catch (ReaderWriterLockUnheldException e) {
		    e.printStackTrace();
	    }
	}
	        
	return m_accessProvider;
    }

    /**
     * To retrieve an instance of the <code>LoginContext</code>
     * for the principal calling this method.
     * Obtains a <code>LoginContext</code> for the principal
     * calling this method. If no <code>LoginContext</code> exists for this principal then
     * null is returned.
     *
     * @return loginContext the <code>LoginContext</code> for the calling principal
     */
    private synchronized LoginContext getLoginContext() {
        Subject peerCredentials = null;
    	
        LoginContext loginContext = null;
        // Subject.getSubject returns null when no subject is bound to the current access control
        // context. HashMap accepts a null key, so such callers just miss the lookup.
        AccessControlContext acc = AccessController.getContext();
        CallbackCollector cb = null;

        try {
            // Init local vars
            m_config.lockForRead();

            // Obtain peer credentials
            peerCredentials = Subject.getSubject(acc);

            // Check if login context already exists
            loginContext = (LoginContext) m_loginContexts.get(peerCredentials);

            // When no login context is recorded for the caller, a throwaway login is run only to
            // learn which callbacks the configured login modules ask for. Its context is never
            // stored. A failed probe becomes a RequiresLoginException carrying collectors built
            // from those callbacks, which the client fills in and passes to login().
            if (loginContext == null) {
                // Create callback
                cb = new CallbackCollector();

                try {
                    // Try a login to find out which credentials are required
                    new LoginContext(m_config
                            .getSecurityApplication(), cb).login();
                } catch (LoginException e) {

                    throw new RequiresLoginException(
                            CLASS,
                            24,
                            AbstractCollector.createCollectors(cb
                                    .getCallbacks()));
                }
            }

            return loginContext;

        } finally {
            m_config.unlock();
        }
    }

    // Callback handlers

    /** Records the callbacks a login module asks for. */
    private class CallbackCollector implements CallbackHandler {

        private Callback[] m_callbacks = null;

        public void handle(Callback[] callbacks) throws IOException,
                UnsupportedCallbackException {
            if (callbacks != null) {
                // The callbacks are copied so they survive after the login attempt that supplied
                // them returns. A null request records an empty array.
                m_callbacks = new Callback[callbacks.length];

                System.arraycopy(callbacks, 0, m_callbacks, 0,
                        callbacks.length);
            } else
                m_callbacks = new Callback[0];
        }

        public Callback[] getCallbacks() {
            return m_callbacks;
        }
    }

    /** Answers a login module with previously filled in callbacks. */
    private class CallbackProvider implements CallbackHandler {

        private Callback[] m_callbacks = null;

        public CallbackProvider(Callback[] callbacks) {
            m_callbacks = callbacks;
        }

        public void handle(Callback[] callbacks) throws IOException,
                UnsupportedCallbackException {
            if (callbacks != null && m_callbacks != null) {
                // Filled callbacks are copied back by position. They must come in the order
                // prompt() returned them, and there must be no more of them than the module
                // requests, or arraycopy throws.
                System.arraycopy(m_callbacks, 0, callbacks, 0,
                        m_callbacks.length);
            }
        }
    }

    // Public methods

    /*
     * Returns the collectors needed to log in to this agent.
     */
    public Collector[] prompt() throws LoginException {
        // Create callback
        CallbackCollector cb = new CallbackCollector();

        try {
            try {
                // Init local vars
                m_config.lockForRead();

                // Push thread context
                ThreadContextManager.pushContextLayer(this, m_threadContext);
                
                // If an access provider is configured ensure it is loaded
                getAccessProvider();

                // Obtain a login context
                LoginContext loginContext = new LoginContext(m_config
                        .getSecurityApplication(), cb);

                // A failed login is expected here. The callback collector has already recorded
                // what the modules asked for.
                loginContext.login();
            } catch (ServiceException e) {

                // A provider that cannot be loaded is reported to the client as a login failure.
                throw new LoginException(e.getLocalizedMessage());
            } catch (LoginException e) {

                // A failed login still leaves the requested callbacks
            }

        } finally {
            // Unlock context
            ThreadContextManager.popContextLayer(this);
            m_config.unlock();
        }

        // This builds the collectors from whatever callbacks were gathered, whether or not the
        // login succeeded.
        return AbstractCollector.createCollectors(cb.getCallbacks());
    }

    /*
     * Logs in with the given collectors and remembers the login context
     * of the resulting subject.
     */
    public synchronized Subject login(Collector[] collectors)
            throws LoginException {
        try {
            // Init local vars
            m_config.lockForRead();

            // Push thread context
            ThreadContextManager.pushContextLayer(this, m_threadContext);

            // Create call back
            CallbackProvider cb = new CallbackProvider(AbstractCollector
                    .createCallbacks(collectors));

            // Obtain a login context
            LoginContext loginContext = new LoginContext(m_config
                    .getSecurityApplication(), cb);
            loginContext.login();
            Subject client = loginContext.getSubject();
            // The subject itself is the key, so later calls from the same subject find this
            // context in getLoginContext and logout.
            m_loginContexts.put(client, loginContext);

            return client;

        } catch (LoginException e) {
            throw e;
        } catch (Throwable e) {
		    // Errors other than login failures are printed, and null is returned instead of a
		    // subject. Callers must handle null.
		    e.printStackTrace();
		    return null;
        } finally {
            ThreadContextManager.popContextLayer(this);
            m_config.unlock();
        }
    }

    /*
     * Logs out the calling subject, if it is logged in.
     */
    public synchronized void logout() throws LoginException {
        AccessControlContext acc = AccessController.getContext();

        // Obtain peer credentials
        Subject peerCredentials = Subject.getSubject(acc);

        // Check if login context already exists
        LoginContext loginContext = (LoginContext) m_loginContexts
                .get(peerCredentials);

        if (loginContext != null) {
            // removed first: the logout takes the principals, and so the key's hash, off the subject
            m_loginContexts.remove(peerCredentials);
            loginContext.logout();
        }
    }

    /**
     * Performs a security check against the roles passed in.
     * Allows or denies access based on the roles passed in and the <code>AccessProvider</code> determination.
     * The <code>AccessProvider</code> is determined from the configured value on the <code>AgentManager</code>.
     *
     * @param roles the roles to use in the security check.
     * @param requiresSecurity true to deny access when no security provider is configured,
     * false to allow it.
     * @return true if access is granted or false otherwise.
     */

    protected boolean securityCheck(String[] roles, boolean requiresSecurity) {
        boolean allow = false;
        
        // Null or empty roles mean the operation is unrestricted. It is allowed without taking the
        // config lock or consulting any provider.
        if ((roles != null) && roles.length >= 1) {
            try {
                m_config.lockForRead();
                
                // Make sure a security mechanism is characterized
                if (!ConfigurationSupport
                        .isEmpty(m_config.getSecurityProvider())) {

                    try {
                        // The agent's thread context is pushed so the provider lookup and login
                        // run under this agent's service name. The finally below pops it again,
                        // even when the lookup throws.
                        ThreadContextManager.pushContextLayer(this,
                                m_threadContext);
                        AccessProvider sp = getAccessProvider();

                        if (sp != null) {
                            LoginContext loginContext = getLoginContext();

                            // A null login context leaves the call denied. The provider is only
                            // asked once a context exists for the calling subject.
                            if (loginContext != null) {
                                allow = sp.isAccessAllowed(roles, null, null,
                                        loginContext.getSubject(), true);
                            }

                        } else
                            m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
                                    22,
                                    m_config.getSecurityProvider());
                    } catch (ServiceException e) {

                        // A provider that cannot be bound is only printed here. allow stays false,
                        // so the call is denied.
                        e.printStackTrace();
                    } finally {
                        ThreadContextManager.popContextLayer(this);
                    }
                }
                else if (requiresSecurity) {
                    // With roles set but no provider configured, requiresSecurity decides the
                    // outcome. The listener and query methods always pass true, so they are denied
                    // in that state. Attribute and operation calls pass the MBean's
                    // enforceWithoutSecurityService flag. For example, roles {"admin"} with no
                    // provider gives false when the flag is "true" and true otherwise.
                    m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 23);
                } else
                    allow = true;
            } finally {
                    m_config.unlock();	
            }
		} else {
			allow = true;
		}
      
        if (!allow) {
            // Access denied
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 30);
        }
        
        return allow;
    }
        
    /**
	 * Returns the enforceWithoutSecurityService desctiptor for the passed in
	 * ModelMBean. If no security provider is configured, calls on the
	 * MBean are denied when this value is true and allowed otherwise.
	 * 
	 * @param modelMBean
	 *            the <code>ModelMBeanInfo</code> for the bean which has
	 *            access to the <code>enforceWithoutSecurityService</code>
	 *            descriptor setting.
	 * @return true if the mbean descriptor sets enforceWithoutSecurityService
	 *         to "true" (ignores case), false otherwise.
	 */
    private boolean getEnforceWithoutSecurityService(ModelMBeanInfo modelMBean) {
		boolean retVal = false;
		try {
			if (modelMBean != null) {
				Descriptor descriptor = modelMBean.getMBeanDescriptor();

				if (descriptor != null) {

					// The two literals join at compile time into the single field name
					// enforceWithoutSecurityService.
					Object obj = descriptor.getFieldValue("enforceWithoutSecurity"
							+ "Service");

					if (obj != null) {

						// The value is trimmed and compared ignoring case. For example, " TRUE "
						// enables enforcement, while "yes" or "1" do not.
						String val = obj.toString().trim();

						if (val.equalsIgnoreCase("true"))
							retVal = true;					

					}
				}
			}
		} catch (Exception e) {
			// Ignore since this has no important baring anyway.
			return false;
		}

		return retVal;
	}

	// Appropriated methods from AgentConfig

	/**
	 * Obtains the connector address.
	 * 
	 * @return the connector address
	 */
	public String getConnectorAddress() {
		return m_config.getConnectorAddress();
	}

	/**
	 * Assigns the connector address.
	 * 
	 * @param address
	 *            the connector address
	 */
	public void setConnectorAddress(String address) {
		m_config.setConnectorAddress(address);
	}

	/**
	 * Obtains the connector port.
	 * 
	 * @return the connector port
	 */
	public int getConnectorPort() {
		return m_config.getConnectorPort();
	}

	/**
	 * Obtains the connector backlog.
	 * 
	 * @return the connector backlog
	 */
	public int getConnectorBacklog() {
		return m_config.getConnectorBacklog();
	}

	/**
	 * Obtains the name of the security provider.
	 * 
	 * @return the security provider
	 */
	public String getSecurityProvider() {
		return m_config.getSecurityProvider();
	}

	/**
	 * Obtains the name of the security application.
	 * 
	 * @return the security application
	 */
	public String getSecurityApplication() {
		return m_config.getSecurityApplication();
	}
}
