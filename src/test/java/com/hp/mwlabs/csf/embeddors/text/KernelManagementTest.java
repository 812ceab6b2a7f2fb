/*
 * Tests managing a running console server's kernel. Each test writes an agent connector config and
 * a deploy.xml into a temporary directory, starts a Server on a free loopback port, and connects a
 * ConnectorClient to the agent. It then drives kernel and service MBeans remotely and checks both
 * service states and the rewritten files. Probe services record their configured value in VALUES
 * and can acquire another service when they start, which lets tests build dependencies. After each
 * test, shutdown disconnects, stops the server, restores System.out and clears VALUES.
 */
package com.hp.mwlabs.csf.embeddors.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mwlabs.jmx.connector.tcp.ConnectorClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Manages a running console server's kernel through its MBeans over the agent's connector, and through its files. */
class KernelManagementTest {

    /**
     * Written by Probe instances that the server creates and read by the test thread, keyed by the
     * service's full name, such as "kernel.a".
     */
    static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    /** Records its configuration's "value" by full name; acquires, when it starts, the service its "acquire" names. */
    public static class Probe extends AbstractService {
        private Element configuration() throws ServiceException {
            Document document = getServiceContext().cloneConfiguration().getDocument();
            // With no configuration document element, an empty element stands in, so getAttribute
            // returns an empty string instead of failing.
            return document.getDocumentElement() != null ? document.getDocumentElement() : document.createElement("none");
        }
        /**
         * Initialization records the value just as a later reconfiguration does.
         */
        public void initializeService() throws ServiceException { reconfigureService(); }
        public void reconfigureService() throws ServiceException {
            VALUES.put(getServiceContext().getFullName(), configuration().getAttribute("value"));
        }
        public void startService() throws ServiceException {
            String name = configuration().getAttribute("acquire");
            // No acquire attribute yields an empty name, and nothing is acquired.
            if (!name.isEmpty())
                getServiceContext().acquireService(name);
        }
    }

    /**
     * Substituted for "$P" in deployment text.
     */
    private static final String PROBE = Probe.class.getName();
    /**
     * The deploy operation's signature: deployment XML text, and rows of URL and MIME type, as in
     * the archive deploy below.
     */
    private static final String[] DEPLOY = {"java.lang.String", "[[Ljava.lang.String;"};

    @TempDir
    Path dir;
    private int port;
    private Server server;
    private ConnectorClient client = new ConnectorClient();
    private SecureMBeanServer remote;
    private PrintStream out;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The kernel manager MBean, CSF:name=kernel,type=csf.krnl.mgr.
     */
    private final ObjectName kernel = name("kernel", "csf.krnl.mgr");

    /**
     * Wraps the checked exception from ObjectName so that field initializers can call this.
     */
    private static ObjectName name(String name, String type) {
        try {
            return new ObjectName("CSF:name=" + name + ",type=" + type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a port on loopback; its number is returned after the
        // socket is closed.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server on a deployment of these services (quotes as '), polled each second, and connects. */
    private void start(String services) throws Exception {
        startOn(deployment(services));
    }

    /** Starts the server on this deployment and connects to its agent. */
    private void startOn(String deployment) throws Exception {
        // The connector config must name the port before the server starts, since the client
        // connects to that port.
        port = freePort();
        Files.writeString(dir.resolve("agent-manager-config.xml"),
                "<Agent><Connector address=\"127.0.0.1\" port=\"" + port + "\"/></Agent>");
        Files.writeString(dir.resolve("deploy.xml"), deployment);
        out = System.out;
        // Autoflushing capture of the console, so that messages are already in the buffer when it
        // is read.
        System.setOut(new PrintStream(console, true));
        server = new Server(new String[] {"-nohook", "-embeddorName", "CSF", "-kernelName", "kernel",
                "-deploymentURL", dir.resolve("deploy.xml").toString()});
        // execute returns with the deployment loaded; the tests check states at once without
        // waiting.
        server.execute();
        // Connects with a 5000 timeout to the agent's connector.
        remote = client.connect(InetAddress.getByName("127.0.0.1"), port, 5000, null);
    }

    private static String deployment(String services) {
        // For example, "<Service name='a' class='$P'/>" becomes <Kernel
        // deploymentReloadFrequency="1"><Service name="a" class="…Probe"/></Kernel>.
        return ("<Kernel deploymentReloadFrequency='1'>" + services + "</Kernel>").replace("$P", PROBE).replace('\'', '"');
    }

    @AfterEach
    void shutdown() throws Exception {
        // Nested finally so the server stops and System.out is restored even if disconnecting
        // fails.
        try {
            if (remote != null)
                client.disconnect(remote);
        } finally {
            if (server != null)
                server.shutdown();
            if (out != null)
                System.setOut(out);
            VALUES.clear();
        }
    }

    private static boolean within(long millis, Callable<Boolean> check) throws Exception {
        // Checks every 100 ms until the deadline, then once more, so the result reflects the state
        // at or after the deadline.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100))
            if (check.call())
                return true;
        return check.call();
    }

    private String state(String fullName) throws Exception {
        // String.valueOf turns a null state into "null", so startsWith below never sees null.
        return String.valueOf(remote.getAttribute(name(fullName, "csf.srvc.mgr"), "ServiceState"));
    }

    private boolean running(String fullName) throws Exception {
        // Checks registration first, so a service that is not registered gives false instead of
        // failing getAttribute.
        return remote.isRegistered(name(fullName, "csf.srvc.mgr")) && state(fullName).startsWith("running");
    }

    private String file() throws Exception {
        return Files.readString(dir.resolve("deploy.xml"));
    }

    @Test
    void deployUndeployInstallAndUninstallRewriteTheDeploymentAndReload() throws Exception {
        start("<Partition name='p'><Service name='a' class='$P'/></Partition>");
        // Deploys from text with no archive rows; the new service must be running when invoke
        // returns.
        remote.invoke(kernel, "deploy", new Object[] {"<Deploy><Service name='b' class='$P'/></Deploy>".replace("$P", PROBE), null}, DEPLOY);
        assertTrue(running("kernel.b") && running("kernel.p.a"));
        // The deployment file is rewritten to include the deployed service.
        assertTrue(file().contains("name=\"b\""), file());

        Path sar = dir.resolve("hello.sar");
        // An archive holding one default.service entry; the deployed service takes its name,
        // hello, from the archive.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(sar))) {
            jar.putNextEntry(new JarEntry("default.service"));
            jar.write(("<Service class='" + PROBE + "'/>").getBytes("UTF-8"));
        }
        remote.invoke(kernel, "deploy", new Object[] {null, new String[][] {{sar.toUri().toString(), "application/zip"}}}, DEPLOY);
        assertTrue(running("kernel.hello"));
        assertTrue(file().contains("name=\"hello\""), file());

        // Undeploy names the service only; its MBean and its file entry both disappear.
        remote.invoke(kernel, "undeploy", new Object[] {"<Deploy><Service name='b'/></Deploy>"}, new String[] {"java.lang.String"});
        assertFalse(remote.isRegistered(name("kernel.b", "csf.srvc.mgr")));
        assertFalse(file().contains("name=\"b\""), file());

        String s = "java.lang.String";
        ObjectName partition = name("kernel.p", "csf.srvc.mgr");
        // Ten arguments, the fifth an Integer; only the name c and the Probe class are given, and
        // the rest are null.
        remote.invoke(partition, "installService", new Object[] {"c", null, null, null, null, PROBE, null, null, null, null},
                new String[] {s, s, s, s, "java.lang.Integer", s, s, s, s, s});
        assertTrue(running("kernel.p.c") && running("kernel.hello"));
        remote.invoke(partition, "uninstallService", new Object[] {"c"}, new String[] {s});
        assertFalse(remote.isRegistered(name("kernel.p.c", "csf.srvc.mgr")));
        assertFalse(file().contains("name=\"c\""), file());
        // Uninstalling c leaves the other services running.
        assertTrue(running("kernel.p.a") && running("kernel.hello"));
    }

    @Test
    void aDeploymentEditedByHandIsReloaded() throws Exception {
        start("<Service name='a' class='$P'/>");
        // Waits past the one-second reload period before editing by hand.
        Thread.sleep(1100);
        Files.writeString(dir.resolve("deploy.xml"), deployment("<Service name='b' class='$P'/>"));
        // Allows up to five seconds for the reload to pick up the edit.
        assertTrue(within(5000, () -> running("kernel.b")));
        // The service missing from the edited file is removed.
        assertFalse(remote.isRegistered(name("kernel.a", "csf.srvc.mgr")));
    }

    @Test
    void anEditedConfigurationReconfiguresTheService() throws Exception {
        // The service's own configuration is polled each second (reload='1').
        Files.writeString(dir.resolve("a.xml"), "<a value='1'/>");
        start("<Service name='a' class='$P'><Configuration url='a.xml' reload='1'/></Service>");
        // The value is recorded during initialization, so it is present as soon as start returns.
        assertEquals("1", VALUES.get("kernel.a"));
        Thread.sleep(1100);
        Files.writeString(dir.resolve("a.xml"), "<a value='2'/>");
        assertTrue(within(5000, () -> "2".equals(VALUES.get("kernel.a"))));
    }

    @Test
    void stopAndStartFollowDependenciesAndACircleIsRefused() throws Exception {
        // A file named kernel-<service>-config.xml configures that service; here user acquires
        // provider when it starts.
        Files.writeString(dir.resolve("kernel-user-config.xml"), "<c acquire='provider'/>");
        start("<Service name='provider' class='$P'/><Service name='user' class='$P'/>");
        remote.invoke(name("kernel.provider", "csf.srvc.mgr"), "stopService", new Object[0], new String[0]);
        // Stopping the provider also takes the service that depends on it back to ready.
        assertTrue(state("kernel.provider").startsWith("ready") && state("kernel.user").startsWith("ready"));
        remote.invoke(name("kernel.user", "csf.srvc.mgr"), "startService", new Object[0], new String[0]);
        // Starting the dependent service starts the provider first.
        assertTrue(running("kernel.user") && running("kernel.provider"));

        // x acquires y and y acquires x, forming a circle.
        Files.writeString(dir.resolve("kernel-x-config.xml"), "<c acquire='y'/>");
        Files.writeString(dir.resolve("kernel-y-config.xml"), "<c acquire='x'/>");
        remote.invoke(kernel, "deploy", new Object[] {"<Deploy><Service name='x' class='$P'/><Service name='y' class='$P'/></Deploy>"
                .replace("$P", PROBE), null}, DEPLOY);
        assertTrue(state("kernel.x").startsWith("failed"));
        String failure = (String) remote.getAttribute(name("kernel.x", "csf.srvc.mgr"), "ServiceFailure");
        // The failure names both services and the dependency that already exists.
        assertTrue(failure.contains("Service kernel.y cannot depend on kernel.x: kernel.x already depends on kernel.y"), failure);
    }

    @Test
    void frequenciesChangeTheKernelAndAreWritten() throws Exception {
        // Starts at 30, so the change to 1 made below is observable.
        startOn("<Kernel deploymentReloadFrequency='30'/>".replace('\'', '"'));
        // One frequency is set as an attribute and the other through an operation; both are
        // written back to the file.
        remote.setAttribute(kernel, new Attribute("DeploymentReloadFrequency", 1));
        remote.invoke(kernel, "setMessageFrequency", new Object[] {1}, new String[] {"int"});
        assertEquals(1, remote.getAttribute(kernel, "DeploymentReloadFrequency"));
        assertEquals(1, remote.getAttribute(kernel, "MessageFrequency"));
        assertTrue(file().contains("deploymentReloadFrequency=\"1\"") && file().contains("messageFrequency=\"1\""), file());

        Thread.sleep(1100);
        Files.writeString(dir.resolve("deploy.xml"), deployment("<Service name='a' class='$P'/>"));
        assertTrue(within(5000, () -> running("kernel.a")));
        // Stops the server before reading the console, so all of its output is in the buffer.
        server.shutdown();
        // A split with more than one part means the alive message appeared at least once.
        assertTrue(console.toString().split("Kernel kernel is alive").length > 1, console.toString());
    }

    @Test
    void theAgentSettingsMoveTheConnectorAndAreWritten() throws Exception {
        // An empty deployment; only the agent matters here.
        start("");
        int moved = freePort();
        // answered before the connector it came through closes, and after the new one listens
        remote.setAttribute(name("agent", "csf.krnl.mgr.agent"), new Attribute("ConnectorPort", moved));
        client.disconnect(remote);
        // The old connection is dropped and the test reconnects on the moved port.
        remote = client.connect(InetAddress.getByName("127.0.0.1"), moved, 5000, null);
        assertEquals(moved, remote.getAttribute(name("agent", "csf.krnl.mgr.agent"), "ConnectorPort"));
        // The agent config file is rewritten with the new port.
        assertTrue(Files.readString(dir.resolve("agent-manager-config.xml")).contains("port=\"" + moved + "\""));
    }
}
