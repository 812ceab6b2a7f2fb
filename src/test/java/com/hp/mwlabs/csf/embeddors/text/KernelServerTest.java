/*
 * Tests that run the console Server inside this JVM on a deployment written to a temporary
 * directory, then check kernel and service states, the order of life-cycle calls and the console
 * text. The services Recorder, Consumer and Failing report through the static EVENTS list and
 * CONTEXTS map, which every test shares and teardown clears. System.out is swapped for an
 * in-memory buffer before each test and put back afterwards. Teardown also shuts the server down
 * and then waits until the connector's port can be bound again.
 */
package com.hp.mwlabs.csf.embeddors.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.Agent;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceHandle;
import com.hp.mw.csf.ServiceRuntimeException;
import com.hp.mw.csf.State;
import com.hp.mw.csf.States;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs kernels through the console server, as its main does, on small deployments of the services below. */
class KernelServerTest {

    /**
     * The interface that deployments register services under and that Consumer and the version
     * test acquire by type and minimum version; lookups and acquires are cast to it.
     */
    public interface Echo {
        String echo(String text);
    }

    /**
     * Each entry is "call name" in the order the calls happened, plus the answers Consumer gets;
     * the list is synchronized, so appends from any thread are kept.
     */
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps each service's short name to its context, refreshed on every life-cycle call, so a test
     * can act as a named service once that service has been initialized.
     */
    static final Map<String, ServiceContext> CONTEXTS = new ConcurrentHashMap<>();

    /** Records its life-cycle calls by service name; echoes with its name. */
    public static class Recorder extends AbstractService implements Echo {
        void record(String call) {
            // The context is stored before the event is added, so any service whose event is in
            // EVENTS already has its context in CONTEXTS.
            CONTEXTS.put(getServiceContext().getName(), getServiceContext());
            EVENTS.add(call + " " + getServiceContext().getName());
        }
        public void initializeService() { record("init"); }
        public void startService() throws ServiceException { record("start"); }
        public void stopService() { record("stop"); }
        public void destroyService() { record("destroy"); }
        /**
         * The answer carries the service's name, e.g. service "v10" echoing "x" gives "v10:x",
         * which shows which provider a caller reached.
         */
        public String echo(String text) { return getServiceContext().getName() + ":" + text; }
    }

    /** Acquires an Echo of version 1.0 or later when it starts, records the answer, releases it on stop. */
    public static class Consumer extends Recorder {
        private Object m_echo;
        public void startService() throws ServiceException {
            // The acquire comes before "start" is recorded, so a failed acquire leaves no start
            // event; the order test expects provider's start before consumer's for this reason.
            m_echo = getServiceContext().acquireService(Echo.class, "1.0", null);
            record("start");
            // Records the provider's answer right after this service's start, e.g. "provider:hi".
            EVENTS.add(((Echo) m_echo).echo("hi"));
        }
        public void stopService() {
            // Hands back the object acquired in startService before recording the stop.
            getServiceContext().releaseService(m_echo);
            record("stop");
        }
    }

    /** Refuses to start. */
    public static class Failing extends Recorder {
        public void startService() {
            // An unchecked exception in place of Recorder's start, so no "start" event is
            // recorded; the test expects this service to be FAILED and "refused" in the console.
            throw new IllegalStateException("refused");
        }
    }

    @TempDir
    Path dir;
    /**
     * Set by arguments and read again by teardown to wait for the connector to let go of it.
     */
    private int port;
    private Server server;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream out;

    @BeforeEach
    void captureConsole() {
        out = System.out;
        // Auto-flush pushes each println into the buffer at once.
        System.setOut(new PrintStream(console, true));
    }

    @AfterEach
    void shutdown() throws Exception {
        // The finally block restores System.out and clears the shared maps even when shutdown
        // throws.
        try {
            if (server != null)
                server.shutdown();
        } finally {
            System.setOut(out);
            EVENTS.clear();
            CONTEXTS.clear();
        }
        // the connector is closed: its port can be taken again, once its accepting thread has let go
        for (int tries = 0; ; tries++) {
            try {
                // Binding succeeds once the port is free; with 20 sleeps of 100 ms between 21
                // tries, about two seconds pass before the BindException is rethrown.
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                break;
            } catch (BindException e) {
                if (tries == 20)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Writes the deployment (services in a Kernel element) and the agent's configuration with a free port. */
    private String[] arguments(String services) throws Exception {
        // Port 0 lets the system choose a free port, which is closed again so the server can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        Files.writeString(dir.resolve("agent-manager-config.xml"),
                "<Agent><Connector address=\"127.0.0.1\" port=\"" + port + "\"/></Agent>");
        // The placeholders $R and $E become the Recorder and Echo class names, and single quotes
        // become double quotes so test strings need no escaping. String.replace makes one pass, so
        // the "$R" inside the inserted nested name "KernelServerTest$Recorder" is not replaced
        // again.
        Path deployment = Files.writeString(dir.resolve("deploy.xml"), "<Kernel>"
                + services.replace("$R", Recorder.class.getName()).replace("$E", Echo.class.getName()).replace('\'', '"')
                + "</Kernel>");
        // The kernel name "k" gives full service names such as "k.echo" or "k.box.inner".
        return new String[] {"-nohook", "-kernelName", "k", "-deploymentURL", deployment.toString()};
    }

    private void start(String services) throws Exception {
        server = new Server(arguments(services));
        server.execute();
    }

    private State state(String fullName) throws Exception {
        // The registry's lookup result also implements ServiceHandle, which gives the state.
        return ((ServiceHandle) server.getKernel().getServiceRegistry().lookup(fullName)).getState();
    }

    /** Flushes the console writer by shutting the server down, and gives what it printed. */
    private String consoleAfterShutdown() {
        server.shutdown();
        return console.toString();
    }

    @Test
    void serverRunsTheKernelAndItsServiceThenStopsAndDestroysThem() throws Throwable {
        List<State> kernelStates = Collections.synchronizedList(new ArrayList<>());
        // The override attaches a state listener while the kernel is still CREATED, so
        // kernelStates sees every transition from INITIALIZING on.
        server = new Server(arguments("<Service name='echo' class='$R'><Registers><Interface name='$E' version='1.0'/></Registers></Service>")) {
            public void handleKernelCreated() {
                assertEquals(States.STATE_CREATED, getKernel().getState());
                getKernel().addStateListener(event -> kernelStates.add(event.getNewState()));
            }
        };
        server.execute();
        assertEquals(States.STATE_RUNNING, server.getKernel().getState());
        // One object serves both as the Echo to call and as the ServiceHandle to query.
        Object echo = server.getKernel().getServiceRegistry().lookup("k.echo");
        assertEquals("echo:hi", ((Echo) echo).echo("hi"));
        assertEquals(States.STATE_RUNNING, ((ServiceHandle) echo).getState());

        // Stopping the kernel stops its services but keeps them, so the service goes back to
        // READY.
        server.stopKernel();
        assertEquals(States.STATE_READY, ((ServiceHandle) echo).getState());
        // the proxy refuses calls of the registered interface while the service is not running
        assertThrows(ServiceRuntimeException.class, () -> ((Echo) echo).echo("hi"));

        String text = consoleAfterShutdown();
        // After shutdown the server gives up its kernel, yet the handle kept from earlier still
        // reports DESTROYED.
        assertNull(server.getKernel());
        assertEquals(States.STATE_DESTROYED, ((ServiceHandle) echo).getState());
        assertEquals(List.of("init echo", "start echo", "stop echo", "destroy echo"), EVENTS);
        // The kernel passes through eight states: initialize, start, stop, then destroy.
        assertEquals(List.of(States.STATE_INITIALIZING, States.STATE_READY, States.STATE_STARTING, States.STATE_RUNNING,
                States.STATE_STOPPING, States.STATE_READY, States.STATE_DESTROYING, States.STATE_DESTROYED), kernelStates);
        assertTrue(text.contains("Kernel k is running.") && text.contains("Kernel k is destroyed."), text);
    }

    @Test
    void servicesStartInDocumentOrderAndStopInReverseConsumersBeforeTheirProvider() throws Exception {
        // Initialization follows document order through the partition, but provider starts before
        // consumer, which is listed first, since consumer acquires the Echo that provider
        // registers.
        start("<Service name='first' class='$R'/>"
                + "<Partition name='p'><Service name='consumer' class='" + Consumer.class.getName() + "'/>"
                + "<Service name='provider' class='$R'><Registers><Interface name='$E' version='1.0'/></Registers></Service></Partition>"
                + "<Service name='last' class='$R'/>");
        assertEquals(List.of("init first", "init consumer", "init provider", "init last",
                "start first", "start provider", "start consumer", "provider:hi", "start last"), EVENTS);
        EVENTS.clear();
        // Stops run in reverse of the start order (consumer before provider), and destroys run in
        // reverse document order: last, provider, consumer, first.
        server.shutdown();
        assertEquals(List.of("stop last", "stop consumer", "stop provider", "stop first",
                "destroy last", "destroy provider", "destroy consumer", "destroy first"), EVENTS);
    }

    @Test
    void failedServicesAreLoggedWhileTheOthersRun() throws Exception {
        // An unknown class and a start that throws each leave only their own service FAILED; the
        // kernel and "ok" still run.
        start("<Service name='missing' class='no.such.Service'/>"
                + "<Service name='failing' class='" + Failing.class.getName() + "'/>"
                + "<Service name='ok' class='$R'/>");
        assertEquals(States.STATE_RUNNING, server.getKernel().getState());
        assertEquals(States.STATE_FAILED, state("k.missing"));
        assertEquals(States.STATE_FAILED, state("k.failing"));
        assertEquals(States.STATE_RUNNING, state("k.ok"));
        String text = consoleAfterShutdown();
        assertTrue(text.contains("no.such.Service") && text.contains("refused"), text);
    }

    @Test
    void aServiceWithoutClassRunsItsChildren() throws Exception {
        // A service with no class acts as a container, and its children's names are joined to its
        // own with a dot.
        start("<Service name='box'><Service name='inner' class='$R'/></Service>");
        assertEquals(States.STATE_RUNNING, state("k.box"));
        assertEquals(States.STATE_RUNNING, state("k.box.inner"));
    }

    @Test
    void aKernelWhosePartitionCannotStartFailsInsteadOfRunning() throws Throwable {
        start("<Service name='a' class='$R'/>");
        server.stopKernel();
        // the kernel manager's destroy operation leaves a partition that cannot start
        server.getKernel().getAgent().invoke(new ObjectName("CSF:name=k,type=csf.krnl.mgr"), "destroy", new Object[0], new String[0]);
        // The restart throws a ServiceException, and the kernel is left FAILED, not RUNNING.
        assertThrows(ServiceException.class, server::startKernel);
        assertEquals(States.STATE_FAILED, server.getKernel().getState());
    }

    @Test
    void acquireByInterfaceTakesTheHighestVersionAtOrAboveTheMinimum() throws Exception {
        // The versions are compared as numbers part by part: with minimum 2.0 both 2.1 and 10.0
        // qualify and 10.0 wins, although "10.0" sorts before "2.1" as text; a minimum of 10.1
        // matches nothing.
        start("<Service name='asker' class='$R'/>"
                + "<Service name='v1' class='$R'><Registers><Interface name='$E' version='1.0'/></Registers></Service>"
                + "<Service name='v2' class='$R'><Registers><Interface name='$E' version='2.1'/></Registers></Service>"
                + "<Service name='v10' class='$R'><Registers><Interface name='$E' version='10.0'/></Registers></Service>");
        ServiceContext asker = CONTEXTS.get("asker");
        assertEquals("v10:x", ((Echo) asker.acquireService(Echo.class, "2.0", null)).echo("x"));
        ServiceException none = assertThrows(ServiceException.class, () -> asker.acquireService(Echo.class, "10.1", null));
        assertTrue(none.getMessage().contains(Echo.class.getName()) && none.getMessage().contains("10.1"), none.getMessage());
    }

    @Test
    void aServiceRemovesTheListenersItAddedThroughItsAgent() throws Exception {
        start("<Service name='echo' class='$R'/>");
        Agent agent = CONTEXTS.get("echo").getAgent();
        ObjectName delegate = new ObjectName("JMImplementation:type=MBeanServerDelegate");
        NotificationListener listener = (notification, handback) -> { };
        // A listener removed by the two-argument form cannot be removed a second time; one added
        // with handback "hb" is removed by the four-argument form that gives the same filter and
        // handback.
        agent.addNotificationListener(delegate, listener, null, null);
        agent.removeNotificationListener(delegate, listener);
        assertThrows(ListenerNotFoundException.class, () -> agent.removeNotificationListener(delegate, listener));
        agent.addNotificationListener(delegate, listener, null, "hb");
        agent.removeNotificationListener(delegate, listener, null, "hb");
        assertThrows(ListenerNotFoundException.class, () -> agent.removeNotificationListener(delegate, listener));
    }
}
