/*
 * Starts a kernel through the text Server with two Provider services, named security and other.
 * Its agent's connector demands logins checked by k.security, and k.security is also the default
 * access provider. One test logs in remotely and checks which roles queries and listeners need.
 * The other logs in locally to a JAAS application from the thread context of different services.
 * REFRESHED records whose refresh ran, and stop() destroys the kernel and restores the saved JAAS
 * configuration.
 */
package com.hp.mwlabs.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mw.security.AccessProvider;
import com.hp.mw.security.AuthorizationFailedException;
import com.hp.mw.security.RequiresLoginException;
import com.hp.mw.security.collectors.AbstractCollector;
import com.hp.mw.security.collectors.Collector;
import com.hp.mwlabs.csf.embeddors.text.Server;
import com.hp.mwlabs.jmx.connector.tcp.ConnectorClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A kernel with two access providers: the agent's and the default one is "security", "other" serves its own logins. */
class AccessManagerTest {

    /**
     * A thread-safe list, because the providers write to it while the test reads it.
     */
    static final List<String> REFRESHED = new CopyOnWriteArrayList<>();

    /** Knows every user; the password is "name@service", the only role the user name. Registers itself. */
    public static class Provider extends AbstractService implements AccessProvider {
        /**
         * Registering lets the access manager use this provider for logins made in this service's
         * context.
         */
        public void initializeService() {
            getServiceContext().getAccessManager().register(this);
        }
        public AppConfigurationEntry[] getAppConfigurationEntry(String application) {
            // Each login runs Module with the option "service" set to this provider's short name,
            // so the expected password depends on which provider serves it.
            return new AppConfigurationEntry[] {new AppConfigurationEntry(Module.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("service", getServiceContext().getName()))};
        }
        public void refresh() {
            REFRESHED.add(getServiceContext().getName());
        }
        public boolean isAccessAllowed(String[] roles, Object target, Object action, Subject subject, boolean flag) {
            // Uses the first principal's name with "CN=" removed, so a user logged in as admin
            // holds exactly the role admin.
            return List.of(roles).contains(subject.getPrincipals().iterator().next().getName().replace("CN=", ""));
        }
    }

    /**
     * Accepts any name whose password is name@service and adds the principal CN=name to the
     * subject already during login.
     */
    public static class Module implements LoginModule {
        Subject m_subject;
        CallbackHandler m_handler;
        Object m_service;

        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
            m_subject = subject;
            m_handler = handler;
            m_service = options.get("service");
        }
        public boolean login() throws LoginException {
            Callback[] callbacks = {new NameCallback("name"), new PasswordCallback("password", false)};
            try {
                m_handler.handle(callbacks);
            } catch (Exception e) {
                throw new LoginException(e.toString());
            }
            // The callbacks are read back from the array after handle, so the values the handler
            // filled in are the ones checked.
            String name = ((NameCallback) callbacks[0]).getName();
            char[] password = ((PasswordCallback) callbacks[1]).getPassword();
            // For example, bob served by provider other must give "bob@other"; a null password
            // also fails.
            if (password == null || !new String(password).equals(name + "@" + m_service))
                throw new FailedLoginException("wrong password for " + name);
            // The principal is added here rather than in commit, so commit, abort and logout have
            // nothing left to do.
            m_subject.getPrincipals().add(new X500Principal("CN=" + name));
            return true;
        }
        public boolean commit() { return true; }
        public boolean abort() { return true; }
        public boolean logout() { return true; }
    }

    @TempDir
    Path m_dir;
    Server m_server;
    int m_port;
    /**
     * The JAAS configuration in force before the kernel starts, put back after each test.
     */
    Configuration m_jaas = Configuration.getConfiguration();

    @BeforeEach
    void start() throws Exception {
        // Binding port 0 picks a free loopback port; the socket is closed right away so the
        // agent's connector can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            m_port = free.getLocalPort();
        }
        // Connector on that port; logins use application "agent" checked by k.security;
        // MBeanServer calls need role admin, and listeners need role admin or watcher.
        Files.writeString(m_dir.resolve("agent-manager-config.xml"), "<Agent><Connector address=\"127.0.0.1\" port=\"" + m_port
                + "\"/><Security accessProviderName=\"k.security\" JAASApplicationName=\"agent\"><MBeanServer roles=\"admin\"><Listener roles=\"admin watcher\"/></MBeanServer></Security></Agent>");
        // Makes k.security the provider for logins that no registered service provider serves.
        Files.writeString(m_dir.resolve("access-manager-config.xml"), "<AccessManager><default-access-provider name=\"k.security\"/></AccessManager>");
        // One template yields both services. It is written with single quotes, which replace turns
        // into double quotes before the file is written.
        String service = "<Service name='%s' class='" + Provider.class.getName()
                + "'><Registers><Interface name='" + AccessProvider.class.getName() + "' version='1.0'/></Registers></Service>";
        Path deployment = Files.writeString(m_dir.resolve("deploy.xml"),
                ("<Kernel>" + service.formatted("security") + service.formatted("other") + "</Kernel>").replace('\'', '"'));
        // With kernel name k, the services become k.security and k.other, the names the
        // configuration above refers to.
        m_server = new Server(new String[] {"-nohook", "-kernelName", "k", "-deploymentURL", deployment.toString()});
        m_server.execute();
    }

    @AfterEach
    void stop() throws Throwable {
        m_server.destroyKernel();
        Configuration.setConfiguration(m_jaas);
        REFRESHED.clear();
    }

    /**
     * Fills the first two callbacks, name and password, and returns the same collectors so they
     * can be passed straight to login.
     */
    static Collector[] fill(Collector[] collectors, String name, String password) {
        Callback[] callbacks = AbstractCollector.createCallbacks(collectors);
        ((NameCallback) callbacks[0]).setName(name);
        ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        return collectors;
    }

    @Test
    void remoteCallerLogsInToTheAgentWithTheRoleItNeeds() throws Exception {
        ConnectorClient client = new ConnectorClient();
        SecureMBeanServer remote = client.connect(InetAddress.getByName("127.0.0.1"), m_port, 3000, null);
        try {
            // Before login every call is refused and carries the collectors to fill in: two of
            // them, for name and password.
            RequiresLoginException required = assertThrows(RequiresLoginException.class, () -> remote.queryNames(null, null));
            assertEquals(2, required.getCollectors().length);
            // The agent checks logins with k.security, so a password made for provider other fails
            // with Module's message.
            LoginException refused = assertThrows(LoginException.class, () -> remote.login(fill(remote.prompt(), "admin", "admin@other")));
            assertEquals("wrong password for admin", refused.getMessage());

            remote.login(fill(remote.prompt(), "guest", "guest@security"));
            // guest holds only the role guest, so a query that needs admin is refused even though
            // the login succeeded.
            assertThrows(AuthorizationFailedException.class, () -> remote.queryNames(null, null));
            remote.logout();
            remote.login(fill(remote.prompt(), "admin", "admin@security"));
            ObjectName access = new ObjectName("CSF:name=access,type=csf.krnl.mgr.access");
            assertTrue(remote.queryNames(null, null).contains(access));
            // Invoking refresh on the access manager MBean reached only k.security's provider, as
            // REFRESHED shows.
            remote.invoke(access, "refresh", new Object[0], new String[0]);
            assertEquals(List.of("security"), REFRESHED);
            remote.logout();
            // After logout the session needs a new login again.
            assertThrows(RequiresLoginException.class, () -> remote.queryNames(null, null));

            // the listener role, without the query role, adds a listener and removes it again
            remote.login(fill(remote.prompt(), "watcher", "watcher@security"));
            assertThrows(AuthorizationFailedException.class, () -> remote.queryNames(null, null));
            NotificationListener listener = (notification, handback) -> { };
            ObjectName delegate = new ObjectName("JMImplementation:type=MBeanServerDelegate");
            remote.addNotificationListener(delegate, listener, null, null);
            remote.removeNotificationListener(delegate, listener);
            remote.logout();
        } finally {
            // Disconnects even when an assertion fails.
            client.disconnect(remote);
        }
    }

    @Test
    void serviceLoginsUseTheServicesOwnProviderElseTheDefault() throws Exception {
        // k.other registered itself, so its logins run Module with service other: bob@other passes
        // and bob@security fails.
        assertTrue(login("k.other", "bob@other"));
        assertFalse(login("k.other", "bob@security"));
        // No service context at all, and a service name with no registered provider, both fall
        // back to the default k.security.
        assertTrue(login(null, "bob@security"));
        assertTrue(login("k.unregistered", "bob@security"));
    }

    /** Logs "bob" in to the application "app" in the thread context of the service, if any. */
    boolean login(String service, String password) throws Exception {
        // Puts the service name into the thread context under this key, where the access manager
        // looks for whose provider to use.
        if (service != null)
            ThreadContextManager.pushContextLayer(this, Map.of("com.hp.mw.csf.service.name", service));
        try {
            // The handler fills the callbacks by position, name first and password second, the
            // order in which Module creates them.
            new LoginContext("app", callbacks -> {
                ((NameCallback) callbacks[0]).setName("bob");
                ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
            }).login();
            return true;
        } catch (FailedLoginException e) {
            return false;
        } finally {
            // Popping in finally keeps a failed login from leaving the service context on the
            // thread.
            if (service != null)
                ThreadContextManager.popContextLayer(this);
        }
    }
}
