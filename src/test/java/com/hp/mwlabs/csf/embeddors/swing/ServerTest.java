/*
 * Exercises the Swing Server through its actions and fields rather than its frames. serve writes
 * an agent configuration on a free port and a deployment, builds the Server, takes Start and Stop
 * from createGlobalActions and injects the deployment URL and title panel by reflection. The tests
 * run those actions and check the kernel, which actions are enabled, the title property and the
 * last status message from the shared ApplicationEventDispatcher. One test starts a second JVM
 * through main to see the shutdown hook end a JVM whose service never stops, and after each test
 * the agent's port must be free again.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.swing.ApplicationEventDispatcher;
import com.hp.mw.common.swing.SwingResourceManager;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.States;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Swing server's kernel life cycle through its Start and Stop actions, and the deploy targets of
 * its views, without a screen: the frames that execute() would build are left out, the main
 * frame's title carrier and the deployment URL are set as execute() sets them.
 */
class ServerTest {

    /** A service that does nothing. */
    public static class Idle extends AbstractService {
    }

    /** A service whose stop does not end. */
    public static class Hang extends AbstractService {
        /**
         * Sleeps a minute and swallows an interrupt, so this stop outlasts a short shutdown wait.
         */
        public void stopService() {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        }
    }

    /** In a JVM of its own: runs a Hang service in the directory args[0] through Start, with the shutdown hook, and exits. */
    public static void main(String[] args) throws Exception {
        // Reuses serve and the Start action outside JUnit, so dir is set by hand instead of by
        // @TempDir.
        ServerTest test = new ServerTest();
        test.dir = Path.of(args[0]);
        test.serve("<Service name=\"hang\" class=\"" + Hang.class.getName() + "\"/>");
        ((Runnable) test.start).run();
        // The hook is added here by hand; System.exit then runs it while the Hang service's stop
        // is still sleeping.
        Runtime.getRuntime().addShutdownHook(new Server.ShutdownHook(test.server));
        System.exit(0);
    }

    @Test
    void shutdownHookEndsTheJVMWhenTheKernelOutlastsTheWait() throws Exception {
        // The system property sets the hook's wait to 500; the child's output goes to out.txt,
        // which is shown if the exit code is wrong.
        Process jvm = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dcom.hp.shutdown.wait=500",
                "-cp", System.getProperty("java.class.path"), ServerTest.class.getName(), dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            assertTrue(jvm.waitFor(30, TimeUnit.SECONDS), "the JVM still runs");
            // An exit code of 1, not the 0 that main passes to System.exit, is expected from the
            // hook ending the JVM once its wait ran out.
            assertEquals(1, jvm.exitValue(), Files.readString(dir.resolve("out.txt")));
        } finally {
            jvm.destroyForcibly();
        }
    }

    /**
     * Collects the message of every application event in this JVM; the tests read only the last
     * entry.
     */
    static final List<String> STATUS = Collections.synchronizedList(new ArrayList<>());

    static {
        // Registered once when the class loads, so the list runs across all tests.
        ApplicationEventDispatcher.sharedInstance().addApplicationEventListener(event -> STATUS.add(event.getMessage()));
    }

    @TempDir
    Path dir;
    private int port;
    private Server server;
    private Action start;
    private Action stop;
    private JComponent title;

    @AfterEach
    void stopKernel() throws Exception {
        if (server != null)
            server.stopKernel();
        // Checked after every test, so a connector left open fails the test that left it.
        assertPortFree();
    }

    /** The agent's connector is closed: its port can be taken again, once its accepting thread has let go. */
    private void assertPortFree() throws Exception {
        // Up to 21 tries, 100 ms apart; a BindException on the last try is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                break;
            } catch (BindException e) {
                if (tries == 20)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A server on a deployment of the services, its agent on a free port; its actions in start and stop. */
    private URL serve(String services) throws Exception {
        // Port 0 lets the system choose; the socket is closed at once so the agent can bind the
        // port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Files.writeString(dir.resolve("agent-manager-config.xml"),
                "<Agent><Connector address=\"127.0.0.1\" port=\"" + port + "\"/></Agent>");
        Path deployment = Files.writeString(dir.resolve("deploy.xml"), "<Kernel>" + services + "</Kernel>");
        URL url = deployment.toUri().toURL();
        server = new Server(new String[] {"-nohook", "-deploymentURL", deployment.toString()});
        Action[] actions = server.createGlobalActions();
        // Start and Stop are taken by position, 9 and 10, so a change to the order in
        // createGlobalActions breaks these tests.
        start = actions[9];
        stop = actions[10];
        set("m_deploymentURL", url);
        set("m_dummy", title = new JPanel());
        // The URL is returned so a test can check the title built from it.
        return url;
    }

    /**
     * The name must match a private field of Server, or getDeclaredField throws
     * NoSuchFieldException.
     */
    private void set(String field, Object value) throws Exception {
        Field f = Server.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(server, value);
    }

    @Test
    void startAndStopActionsRunAndDestroyTheKernelAndStartRunsANewOne() throws Exception {
        URL url = serve("<Service name=\"idle\" class=\"" + Idle.class.getName() + "\"/>");
        // Both actions are disabled right after serve, before any kernel has run.
        assertFalse(start.isEnabled());
        assertFalse(stop.isEnabled());

        ((Runnable) start).run();
        Kernel first = server.getKernel();
        assertEquals(States.STATE_RUNNING, first.getState());
        assertNotNull(first.getServiceRegistry().lookup("kernel.idle"));
        assertTrue(stop.isEnabled());
        assertFalse(start.isEnabled());
        // The title is the deployment URL in square brackets, stored as the client property
        // $TITLE$ on the injected panel.
        assertEquals("[" + url + "]", title.getClientProperty("$TITLE$"));
        assertEquals("Kernel running", STATUS.get(STATUS.size() - 1));

        ((Runnable) stop).run();
        // Stop destroys the kernel and clears it from the server, enabling Start again.
        assertEquals(States.STATE_DESTROYED, first.getState());
        assertNull(server.getKernel());
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        assertEquals("Kernel destroyed", STATUS.get(STATUS.size() - 1));
        assertPortFree();

        ((Runnable) start).run();
        // Start after Stop builds a new kernel instead of reviving the old one.
        assertNotSame(first, server.getKernel());
        assertEquals(States.STATE_RUNNING, server.getKernel().getState());
        assertTrue(stop.isEnabled());
    }

    @Test
    void deployTargetsAreTheServiceAndKernelManagersAndTakeASarArchive() throws Exception {
        // A partition named apps, expected as the service manager target kernel.apps next to the
        // kernel manager.
        serve("<Partition name='apps'/>");
        ((Runnable) start).run();
        DeploymentHelper helper = new DeploymentHelper(server.getKernel().getAgent());

        TreeSet<String> targets = new TreeSet<>();
        for (Object name : helper.queryNames())
            if (helper.isTarget((ObjectName) name)) {
                targets.add(name.toString());
                // the deployment view shows each target type with an icon of the server's bundle
                String icon = ResourceManager.getString(Server.CLASS, "target." + ((ObjectName) name).getKeyProperty("type"));
                assertNotNull(SwingResourceManager.getIcon(Server.CLASS, icon), icon);
            }
        assertEquals(new TreeSet<>(List.of("CSF:name=kernel,type=csf.krnl.mgr", "CSF:name=kernel.apps,type=csf.srvc.mgr")), targets);

        ObjectName kernel = new ObjectName("CSF:name=kernel,type=csf.krnl.mgr");
        // The kernel manager accepts zip archives but not plain text.
        assertTrue(helper.supportsMimeType(kernel, "application/zip"));
        assertFalse(helper.supportsMimeType(kernel, "text/plain"));

        Path sar = dir.resolve("idle.sar");
        // The archive holds one default.service entry with a Service element that has no name;
        // after deployment the service is expected under kernel.idle, the archive's base name.
        try (OutputStream out = Files.newOutputStream(sar); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("default.service"));
            zip.write(("<Service class=\"" + Idle.class.getName() + "\"/>").getBytes("UTF-8"));
        }
        // deploy returns true, and the service is registered by the time it returns.
        assertTrue(helper.deploy(kernel, sar.toUri().toURL(), "application/zip"));
        assertNotNull(server.getKernel().getServiceRegistry().lookup("kernel.idle"));
    }
}
