/*
 * Builds an AgentImpl by hand around a ConfigurationManagerImpl, a GenericEventDirContext registry
 * and a KernelImpl subclass that returns them and has no access manager. JAAS is set so that every
 * application logs in with NameModule. The agent's configuration file puts its connector on a free
 * loopback port, and a Target is registered as a model MBean before each test. The tests cover
 * model and standard MBeans served locally, then remote calls, notifications, login, logout and
 * the report of a lost connection through a ConnectorClient.
 */
package com.hp.mwlabs.csf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.csf.AccessManager;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.Embeddor;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.jmx.ExtendedMBeanServerFactory;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.security.collectors.AbstractCollector;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.common.naming.event.GenericEventDirContext;
import com.hp.mwlabs.common.util.messaging.ConnectionException;
import com.hp.mwlabs.jmx.connector.tcp.ConnectorClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.timer.Timer;
import javax.naming.event.EventDirContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentImplTest {

    /** A managed resource shaped like the kernel's deploy targets. */
    public static class Target {
        /**
         * A plain field, so tests can compare what the agent writes and reads with direct field
         * access.
         */
        int m_level = 1;
        public int getLevel() { return m_level; }
        public void setLevel(int level) { m_level = level; }
        public String[] getDeployableMimeTypes() { return new String[] {"application/zip"}; }
        /**
         * Returns the first entry of the first archive, so a test can see which array reached the
         * method.
         */
        public String deploy(String dd, String[][] archives) { return archives[0][0]; }
    }

    /** A JAAS module accepting the name "admin"; it reads the callbacks back from its array. */
    public static class NameModule implements LoginModule {
        /**
         * Static, so the test can see which name logged out without holding the module instance
         * that JAAS created.
         */
        static volatile String s_loggedOut;
        Subject m_subject;
        CallbackHandler m_handler;
        String m_name;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
            m_subject = subject;
            m_handler = handler;
        }

        public boolean login() throws LoginException {
            Callback[] callbacks = {new NameCallback("name")};
            try {
                m_handler.handle(callbacks);
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            // Read from the array after handle, so a handler that puts its own callbacks there is
            // still honoured.
            m_name = ((NameCallback) callbacks[0]).getName();
            if (!"admin".equals(m_name))
                throw new FailedLoginException(m_name);
            return true;
        }

        public boolean commit() {
            // The principal is added only in commit, so a refused login leaves the subject
            // unchanged.
            m_subject.getPrincipals().add(new X500Principal("CN=" + m_name));
            return true;
        }

        public boolean abort() { return true; }

        public boolean logout() {
            // Records the name for the remote logout assertion; no principal is removed.
            s_loggedOut = m_name;
            return true;
        }
    }

    @TempDir
    Path m_dir;

    ConfigurationManagerImpl m_cm = new ConfigurationManagerImpl();
    EventDirContext m_registry = new GenericEventDirContext("test", null);
    /**
     * The JAAS configuration in force before the test, restored in destroy().
     */
    Configuration m_jaas = Configuration.getConfiguration();
    AgentImpl m_agent;
    int m_port;
    ObjectName m_name;
    Target m_target = new Target();

    @BeforeEach
    void initialize() throws Exception {
        // Binding port 0 picks a free loopback port, then the socket is closed so the agent's
        // connector can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            m_port = free.getLocalPort();
        }
        Path config = m_dir.resolve("agent-manager-config.xml");
        // Connector with backlog 5 and logins through application "agent-test"; no access provider
        // is named.
        Files.writeString(config, "<Agent><Connector address=\"127.0.0.1\" port=\"" + m_port + "\" backlog=\"5\"/>"
                + "<Security JAASApplicationName=\"agent-test\"/></Agent>");
        // Every application name gets NameModule as REQUIRED, so logins to the agent accept only
        // the name "admin".
        Configuration.setConfiguration(new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(NameModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
            }
        });

        // Initialized before the agent, because the agent's configuration comes from
        // m_cm.cloneConfiguration.
        m_cm.initializeManager((ManagerAnchor) null, null);
        m_agent = new AgentImpl();
        // Overrides only what the agent asks of its kernel; getAccessManager returns null here.
        KernelImpl kernel = new KernelImpl() {
            public ConfigurationManager getConfigurationManager() { return m_cm; }
            public MBeanServer getAgent() { return m_agent; }
            public EventDirContext getServiceRegistry() { return m_registry; }
            public AccessManager getAccessManager() { return null; }
        };
        kernel.setName("kernel");
        kernel.setEmbeddor(new Embeddor() {
            public String getName() { return "test"; }
            public ProductDescriptor getProductDescriptor() { return null; }
        });
        // The agent's own MBean ends up in domain test, as agentServesModelMBeans checks.
        m_agent.initializeManager(new ManagerAnchor(kernel, m_agent, null, "Agent", null),
                m_cm.cloneConfiguration(config.toUri().toURL()));
        m_name = new ObjectName("test:name=target");
        // ExtendedModelMBean wraps the plain Target and exposes its getters, setters and methods
        // as attributes and operations.
        m_agent.registerMBean(new ExtendedModelMBean(m_target), m_name);
    }

    @AfterEach
    void destroy() throws Exception {
        // connectorReachesTheAgentAndReportsItsLoss destroys the agent itself and nulls the field,
        // so the agent is skipped here.
        if (m_agent != null)
            m_agent.destroyManager();
        m_cm.destroyManager();
        Configuration.setConfiguration(m_jaas);
    }

    @Test
    void agentServesModelMBeans() throws Exception {
        ObjectName agent = new ObjectName("test:name=agent,type=csf.krnl.mgr.agent");
        // Only the agent's own MBean and the target exist in domain test.
        assertEquals(Set.of(agent, m_name), m_agent.queryNames(new ObjectName("test:*"), null));
        assertEquals(m_port, m_agent.getAttribute(agent, "ConnectorPort"));
        assertEquals("127.0.0.1", m_agent.getAttribute(agent, "ConnectorAddress"));

        // Level maps to setLevel and getLevel; reading after a direct field write shows that the
        // agent returns the live value.
        m_agent.setAttribute(m_name, new Attribute("Level", 3));
        assertEquals(3, m_target.m_level);
        m_target.m_level = 4;
        assertEquals(4, m_agent.getAttribute(m_name, "Level"));
        // Parameter types go by their JVM names, where "[[Ljava.lang.String;" is String[][].
        assertEquals("file:/a.sar", m_agent.invoke(m_name, "deploy", new Object[] {null, new String[][] {{"file:/a.sar", "application/zip"}}},
                new String[] {"java.lang.String", "[[Ljava.lang.String;"}));
        assertArrayEquals(new String[] {"application/zip"},
                (String[]) m_agent.invoke(m_name, "getDeployableMimeTypes", new Object[0], new String[0]));

        ObjectName hidden = new ObjectName("test:name=hidden");
        // A lambda for IntSupplier exposes getAsInt as the attribute AsInt, here 5.
        m_agent.registerMBean(new ExtendedModelMBean((IntSupplier) () -> 5), hidden);
        assertEquals(5, m_agent.getAttribute(hidden, "AsInt"));

        // An unknown attribute raises a JMRuntimeException with exactly this message.
        JMRuntimeException e = assertThrows(JMRuntimeException.class, () -> m_agent.getAttribute(m_name, "Colour"));
        assertEquals("MBean test:name=target has no attribute Colour.", e.getMessage());
    }

    @Test
    void agentServesStandardMBeansToo() throws Exception {
        ObjectName timer = new ObjectName("test:name=timer");
        // Timer is a standard MBean, and the agent serves it through the same attribute calls.
        m_agent.registerMBean(new Timer(), timer);
        m_agent.setAttribute(timer, new Attribute("SendPastNotifications", true));
        assertEquals(List.of(new Attribute("SendPastNotifications", true)),
                m_agent.getAttributes(timer, new String[] {"SendPastNotifications"}).asList());
        AttributeList list = new AttributeList(List.of(new Attribute("SendPastNotifications", false)));
        // setAttributes returns the attributes it set, equal to the input when every one succeeds.
        assertEquals(list, m_agent.setAttributes(timer, list));
        assertEquals(false, m_agent.getAttribute(timer, "SendPastNotifications"));
    }

    @Test
    void connectorReachesTheAgentAndReportsItsLoss() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        ConnectorClient client = new ConnectorClient();
        // The last argument is the connection-loss callback, which puts its cause into the same
        // queue as the notifications.
        SecureMBeanServer remote = client.connect(InetAddress.getByName("127.0.0.1"), m_port, 3000,
                (endpoint, cause) -> events.add(cause));

        // Remote and local queries must return the same set of names.
        assertEquals(m_agent.queryNames(null, null), remote.queryNames(null, null));
        remote.setAttribute(m_name, new Attribute("Level", 7));
        assertEquals(7, m_target.m_level);
        assertEquals(7, remote.getAttribute(m_name, "Level"));
        assertEquals("u", remote.invoke(m_name, "deploy", new Object[] {null, new String[][] {{"u", "m"}}},
                new String[] {"java.lang.String", "[[Ljava.lang.String;"}));

        NotificationListener listener = (notification, handback) -> events.add(handback);
        // Listens on the MBean server delegate, so registering an MBean below sends a notification
        // whose handback "hb" arrives.
        remote.addNotificationListener(ExtendedMBeanServerFactory.getMBeanServerName(), listener, null, "hb");
        m_agent.registerMBean(new ExtendedModelMBean(new Target()), new ObjectName("test:name=other"));
        assertEquals("hb", events.poll(5, TimeUnit.SECONDS));
        remote.removeNotificationListener(ExtendedMBeanServerFactory.getMBeanServerName(), listener);

        // Only the name is filled; login returns the subject that NameModule's commit gave the
        // principal CN=admin.
        Collector[] collectors = remote.prompt();
        ((NameCallback) AbstractCollector.createCallbacks(collectors)[0]).setName("admin");
        Subject subject = remote.login(collectors);
        assertEquals(Set.of(new X500Principal("CN=admin")), subject.getPrincipals());
        remote.logout();
        // The remote logout reached NameModule's logout on the agent side.
        assertEquals("admin", NameModule.s_loggedOut);

        // Destroying the agent closes the connector, so the client's callback reports a
        // ConnectionException and later remote calls fail.
        m_agent.destroyManager();
        // Nulled so that destroy() does not destroy the agent a second time.
        m_agent = null;
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ConnectionException);
        assertThrows(JMRuntimeException.class, () -> remote.getMBeanCount());
    }
}
