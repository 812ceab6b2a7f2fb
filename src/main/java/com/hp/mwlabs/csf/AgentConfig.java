package com.hp.mwlabs.csf;

import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceRuntimeException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Configuration view of the Agent section, covering the JMX connector, security, and MBeanServer
 * role lists.
 */
public class AgentConfig extends ConfigurationSupport {
    public final static String CLASS = AgentConfig.class.getName();
    public static final String ROLES_TAG = "roles";

    private ManagerAnchor m_anchor;

    /**
     * Null means no role list is configured.
     */
    private String[] m_queryRoles = null; // A list of roles that can use query methods on the MBeanServer
    private String[] m_listenerRoles = null; // A list of roles that can register a notification listener on the MBeanServer

    /** Constructor. */
    public AgentConfig(ManagerAnchor anchor, ConfigurationManager cm, Configuration config) throws ConfigurationException {
        // Call super
        super(cm, config, "Agent");

        // Keep a reference to the manager's anchor
        m_anchor = anchor;

        // Role lists are filled at construction and refilled by every successful
        // update(Configuration).
        populateMBeanServerRoles();
    }

    /** Check if the connector's configuration has changed. */
    public boolean connectorHasChanged() {
        boolean result;

        result = false;
        try {
            lockForRead();
            // Each check runs with no short circuit; the result is true if any connector attribute
            // differs, comparing against the same default the getter uses.
            result = result | hasChanged("/Agent/Connector", "enabled", getConnectorEnabledDefault());
            result = result | hasChanged("/Agent/Connector", "address", getConnectorAddressDefault());
            result = result | hasChanged("/Agent/Connector", "port", getConnectorPortDefault());
            result = result | hasChanged("/Agent/Connector", "backlog", getConnectorBacklogDefault());
            return result;
        } finally {
            unlock();
        }

    }

    /** Check if the security's configuration has changed. */
    public boolean securityHasChanged() {
        boolean result;

        result = false;
        try {
            lockForRead();
            result = result | hasChanged("/Agent/Security", "accessProviderName", "");
            result = result | hasChanged("/Agent/Security", "JAASApplicationName", "");
            return result;
        } finally {
            unlock();
        }
    }

    /**
     * Set the connector's address (used for managment).
     *
     * @param address The address.
     */
    public void setConnectorAddress(String address) {
        setAttributeReconfigureAndPersist("/Agent/Connector", "address", address);
    }

    /**
     * Get the connector's address (used for managment).
     *
     * @return String Returns the connector's network interface address used for
     * managing the Agent.  It can be a host name, IP address, or '*' to indicate
     * "all"
     */
    public String getConnectorAddress() {
        return getAttribute("/Agent/Connector", "address", getConnectorAddressDefault());
    }

    /**
    * Return the connector's default address.
    */
    public String getConnectorAddressDefault() {
        return ResourceManager.getString(CLASS, "CONNECTOR_ADDRESS_DEFAULT", "*");
    }

    /**
     * Returns an InetAddress representation of the
     * connectorAddress property.  This method exists because
     * <i>connectorAddress</i> can be set using '*' to indicate "all", and
     * even if a value is set,is may resolve to something not found on
     * the host (possibly the result of an unknown host exception).
     *
     * @return  The InetAddress representation for <i>connectorAddress</i>,
     * <i>null</i> indicates that we should consider binding to "all" interfaces.
     */
    public InetAddress getConnectorInetAddress() {
        InetAddress address = null;
        // "*" means bind to all interfaces, shown as null.
        if (getConnectorAddress().equals("*")) {
            return null;  // bind to all means address should be null
        }
        try {
            address = InetAddress.getByName(getConnectorAddress());
        } catch (UnknownHostException e) {
            // An unresolvable host also returns null, so callers cannot tell it apart from "*" and
            // would bind to all interfaces.
            address = null;
        }
        return address;
    }

    /**
     * Set the connector's remote management port.
     *
     * @param port The port.
     */
    public void setConnectorPort(int port) {
        setAttributeReconfigureAndPersist("/Agent/Connector", "port", Integer.toString(port));
    }

    /**
     * Get the connector's remote management port.
     *
     * @return The port.
     */
    public int getConnectorPort() {
        return getAttribute("/Agent/Connector", "port", getConnectorPortDefault());
    }

    /**
     * Returns the connector's default port.
     */
    public int getConnectorPortDefault() {
        int result;
        String sysProp;

        // A system property overrides the resource default
        sysProp = ResourceManager.getString(CLASS, "CONNECTOR_PORT_SYSPROP", "com.hp.csf.agent.connector.port");
        result = ResourceManager.getInteger(CLASS, "CONNECTOR_PORT_DEFAULT", 2000);
        // A valid system property replaces the resource default, for example
        // -Dcom.hp.csf.agent.connector.port=9000 gives 9000; if the property is missing or not a
        // number, the default of 2000 from the resource is kept.
        result = strToInt(System.getProperty(sysProp), result);

        return result;
    }

    /**
     * Set the backlog to use when creating the ServerSocket.
     *
     * @param backlog the maximum number of pending connections on the socket.
     */
    public void setConnectorBacklog(int backlog) {
        setAttributeReconfigureAndPersist("/Agent/Connector", "backlog", Integer.toString(backlog));
    }

    /**
     * Get the backlog to use when creating the ServerSocket.
     *
     * @return the maximum number of pending connections on the socket.
     */
    public int getConnectorBacklog() {
        return getAttribute("/Agent/Connector", "backlog", getConnectorBacklogDefault());
    }

    /**
     * Return the connector's default backlog.
     */
    public int getConnectorBacklogDefault() {
        return ResourceManager.getInteger(CLASS, "CONNECTOR_BACKLOG_DEFAULT", 50);
    }

    /**
     * Enables or disables remote management.
     *
     * @param enabled The flag.
     */
    public void setConnectorEnabled(boolean enabled) {
        setAttributeReconfigureAndPersist("/Agent/Connector", "enabled", boolToStr(enabled));
    }

    /**
     * Test if remote management is enabled.
     *
     * @return The flag.
     */
    public boolean getConnectorEnabled() {
        return getAttribute("/Agent/Connector", "enabled", getConnectorEnabledDefault());
    }

    /**
     * Returns the connector's default enabled state.
     */
    public boolean getConnectorEnabledDefault() {
        return true;
    }

    /**
     * Set the security provider's service name (service naming convention).
     *
     * @param provider The service name.
     */
    public void setSecurityProvider(String provider) {
        setAttributeReconfigureAndPersist("/Agent/Security", "accessProviderName", provider);
    }

    /**
     * Get the security provider's service name (service naming convention).
     *
     * @return The service name.
     */
    public String getSecurityProvider() {
        return getAttribute("/Agent/Security", "accessProviderName", ResourceManager.getString(CLASS, "SECURITY_PROVIDER_DEFAULT", ""));
    }

    /**
     * Set the security application's name.
     *
     * @param application The application's name.
     */
    public void setSecurityApplication(String application) {
        setAttributeReconfigureAndPersist("/Agent/Security", "JAASApplicationName", application);
    }

    /**
     * Get the security application's name.
     *
     * @return The application's name.
     */
    public String getSecurityApplication() {
        return getAttribute("/Agent/Security", "JAASApplicationName", ResourceManager.getString(CLASS, "SECURITY_APPLICATION_DEFAULT", ""));
    }

    /**
     * Returns the default configuration's URL (--> embeddor).
     */
    public String getConfigurationURL() {
        return m_anchor.getURL();
    }

    /**
     * Returns the default configuration's reload frequency (--> embeddor).
     */
    public int getConfigurationReloadFrequency() {
        return m_anchor.getReload();
    }

    /**
     * Updates and reconfigures the agent by setting an attribute (at the given path) and
     * persisting the new updated configuration.
     */
    public void setAttributeReconfigureAndPersist(String path, String attr, String value) {
        try {
            lockForWrite();
            try {
                // Reloads the stored configuration before the attribute is set, so the change
                // applies to the current state.
                update();
                setAttribute(path, attr, value);
                // Calls back into the manager under this write lock; the manager's reconfigure
                // locks this object again, so the lock must allow re-entry by the same thread.
                m_anchor.getManager().reconfigureManager(getConfiguration());
                persist();
            } catch (ServiceException e) {
                // A failed reconfigure or persist reaches the caller.
                throw new ServiceRuntimeException(CLASS, 1, e, attr, path);
            }
        } finally {
            unlock();
        }
    }

   /**
    * Role lists are rebuilt only when the base class reports a change.
    */
   public boolean update(Configuration config) throws ConfigurationException {
        boolean updated;
        updated = super.update(config);
        if (updated ) {
            populateMBeanServerRoles();
        }
        return updated;
    }

    protected void populateMBeanServerRoles() {
        String defaultRoleList = null;
        String queryRoleList = null;
        String listenerRoleList = null;

        // Without an MBeanServer element both role lists become null. The Query and Listener
        // children override its roles attribute, and an absent attribute yields an empty string,
        // which also becomes null.
        Element mbeanServerElem = getElement("/Agent/Security/MBeanServer", false);
        if (mbeanServerElem != null) {
            defaultRoleList = mbeanServerElem.getAttribute(ROLES_TAG);
            queryRoleList = defaultRoleList;
            listenerRoleList = defaultRoleList;

            Element queryElem = getElement("/Agent/Security/MBeanServer/Query", false);
            if (queryElem != null) {
                queryRoleList = queryElem.getAttribute(ROLES_TAG);
            }
            Element notifElem = getElement("/Agent/Security/MBeanServer/Listener", false);
            if (notifElem != null) {
                listenerRoleList = notifElem.getAttribute(ROLES_TAG);
            }
        }
        // initialize roles
        m_queryRoles = getRoleList(queryRoleList, null);
        m_listenerRoles = getRoleList(listenerRoleList, null);

    }

    public String[] getQueryRoles() {
        return m_queryRoles;
    }

    public String[] getListenerRoles() {
        return m_listenerRoles;
    }

    private static String[] getRoleList(String roleList, Map roleMap) {
        String[] result = null;
        String trimmed = null;
        String mappedRole = null;
        StringTokenizer textEnum = null;
        int i = 0;
        Set roles = null;
        Iterator textItr = null;

        // Tokens are split on space, comma, semicolon or bar and duplicates are removed; the order
        // in the result follows the HashSet, not the input. For example "a, b;a" gives the two
        // entries a and b.
        if (roleList != null && roleList.trim().length() > 0) {
            textEnum = new StringTokenizer(roleList, " ,;|");
            if (textEnum.countTokens() > 0) {
                roles = new HashSet();
                while (textEnum.hasMoreTokens()) {
                    trimmed = textEnum.nextToken().trim();
                    if (trimmed.length() > 0) {
                        if (roleMap == null) {
                            roles.add(trimmed);
                        } else if ((mappedRole = (String)roleMap.get(trimmed)) != null) {
                            roles.add(mappedRole.trim());
                        }
                    }
                }
                // Input made only of separators gives an empty array, not null.
                result = new String[roles.size()];
                i = 0;
                for (textItr = roles.iterator(); textItr.hasNext(); ) {
                    result[i] = (String)textItr.next();
                    i++;
                }
            }
        }
        return result;
    }
}
