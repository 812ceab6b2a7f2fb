/*
 * Runs a whole kernel whose deployment points its agent at a connector on a free local port and
 * its log manager at a configuration written for each test. Tests log through the kernel's
 * LogHandlerImpl and read back what reaches the log directory and the captured System.out. They
 * also change levels and writer properties over the JMX connector and expect them written back to
 * the configuration file, and they edit that file to see it applied again. The await helper
 * retries a condition for about ten seconds, since the writers flush after a delay.
 */
package com.hp.mwlabs.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Embeddor;
import com.hp.mw.csf.ProductDescriptor;
import com.hp.mw.jmx.SecureMBeanServer;
import com.hp.mwlabs.common.util.logging.BundleLogMessageFormat;
import com.hp.mwlabs.common.util.logging.LogHandlerImpl;
import com.hp.mwlabs.jmx.connector.tcp.ConnectorClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A kernel whose log manager sets a file writer, a console writer and the channel "access" at WARNING. */
class LogManagerImplTest {

    @TempDir
    Path m_dir;

    Path m_logs;
    Path m_config;
    int m_port;
    /**
     * The handler is created here and handed to the kernel, so the tests log through the same
     * instance the log manager configures.
     */
    LogHandlerImpl m_handler = new LogHandlerImpl();
    ByteArrayOutputStream m_console = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so destroy can put it back after initialize sends output to
     * m_console.
     */
    PrintStream m_out = System.out;
    KernelImpl m_kernel = new KernelImpl();

    @BeforeEach
    void initialize() throws Exception {
        // Binding port 0 lets the system choose a free port, which is noted and released at once
        // for the agent's connector.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            m_port = free.getLocalPort();
        }
        m_logs = Files.createDirectory(m_dir.resolve("logs"));
        m_config = m_dir.resolve("log-manager-config.xml");
        Files.writeString(m_dir.resolve("agent.xml"), "<Agent><Connector address=\"127.0.0.1\" port=\"" + m_port + "\"/></Agent>");
        // The deployment names agent.xml and log-manager-config.xml by relative URL, which the
        // tests expect to be found beside deploy.xml; the reload test relies on the reload
        // attribute.
        Files.writeString(m_dir.resolve("deploy.xml"), "<Kernel><Agent><Configuration url=\"agent.xml\"/></Agent>"
                + "<LogManager><Configuration url=\"log-manager-config.xml\" reload=\"1\"/></LogManager></Kernel>");
        // Both writers get the same format element, registered under $DEFAULT$ with
        // BundleLogMessageFormat as its class.
        String format = "<LogMessageFormat format=\"$DEFAULT$\" class=\"" + BundleLogMessageFormat.class.getName() + "\"/>";
        // The channel with the empty name holds both writers; the "test" channel has none of its
        // own and still reaches the file and the console, while "access" only raises the level.
        Files.writeString(m_config, "<LogManager>"
                + "<LogWriter type=\"default\" name=\"csf.default.writer\" delay=\"100\">" + format + "</LogWriter>"
                + "<LogWriter type=\"file\" name=\"csf.file.writer\" directory=\"" + m_logs + "\" maxLength=\"1K\" delay=\"100\">"
                + format + "</LogWriter>"
                + "<LogChannel name=\"\"><LogWriter name=\"csf.default.writer\"/><LogWriter name=\"csf.file.writer\"/></LogChannel>"
                + "<LogChannel name=\"access\" level=\"WARNING\"/></LogManager>");

        // Console output is captured before the kernel starts, so anything the default writer
        // prints lands in m_console; autoflush is on.
        System.setOut(new PrintStream(m_console, true, "UTF-8"));
        m_kernel.setEmbeddor(new Embeddor() {
            public String getName() { return "logtest"; }
            public ProductDescriptor getProductDescriptor() { return null; }
        });
        m_kernel.setName("kernel");
        m_kernel.setLogHandler(m_handler);
        // initializeKernel reads this deployment, which starts the agent and the log manager used
        // by every test.
        m_kernel.setDeploymentURL(m_dir.resolve("deploy.xml").toUri().toURL());
        m_kernel.initializeKernel();
    }

    @AfterEach
    void destroy() throws Exception {
        try {
            m_kernel.destroyKernel();
            // The writers are unregistered by name after the kernel is destroyed, and System.out
            // is restored even if either step throws.
            m_handler.unregisterWriter("csf.file.writer");
            m_handler.unregisterWriter("csf.default.writer");
        } finally {
            System.setOut(m_out);
        }
    }

    @Test
    void messagesLandInFilesRollingOverWhileTheConsoleKeepsThem() throws Exception {
        LogChannel channel = m_handler.getChannel("test");
        // Forty short messages, flushed in four batches of ten, are meant to pass the 1K limit
        // often enough to leave at least three files.
        for (int i = 0; i < 40; i++) {
            channel.log(LogConstants.LOG_LEVEL_INFO, "message number " + i);
            if (i % 10 == 9)
                Thread.sleep(300); // past the writer's delay: each batch is written on its own
        }
        // At least three files shows the writer rolled over at least twice.
        await(() -> files().size() >= 3 && logged().contains("message number 39"));
        // The log manager's own initialization message must reach the file as well.
        assertTrue(logged().contains(") The log manager is initialized."), logged());
        assertTrue(m_console.toString().contains("message number 39"), m_console.toString());
    }

    @Test
    void aStricterChannelDropsOnlyItsLowerMessages() throws Exception {
        m_handler.getChannel("access").log(LogConstants.LOG_LEVEL_WARNING, "access warning");
        await(() -> logged().contains("access warning"));
        assertTrue(logged().contains(") The log manager is initialized."), logged());
        // The access manager's initializing message, which the test expects below WARNING on that
        // channel, must be absent.
        assertFalse(logged().contains("Initializing the access manager."), logged());
    }

    @Test
    void aLevelSetOverTheConnectorIsWrittenBackAndAnEditedFileIsReapplied() throws Exception {
        // The channel's MBean name: the embeddor's name "logtest" as domain, the channel name, and
        // the type csf.log.channel.
        ObjectName name = new ObjectName("logtest:name=access,type=csf.log.channel");
        ConnectorClient client = new ConnectorClient();
        // Connects to the agent's connector on the port chosen in initialize, with a timeout of
        // 3000 and a listener that ignores connection events.
        SecureMBeanServer remote = client.connect(InetAddress.getByName("127.0.0.1"), m_port, 3000, (e, c) -> { });
        try {
            remote.setAttribute(name, new Attribute("Level", "INFO"));
            assertEquals("INFO", remote.getAttribute(name, "Level").toString());
        } finally {
            client.disconnect(remote);
        }
        m_handler.getChannel("access").log(LogConstants.LOG_LEVEL_INFO, "access info");
        await(() -> logged().contains("access info"));
        // Setting the level over JMX is expected to rewrite the configuration file, with the
        // channel's attributes sorted by name.
        String written = Files.readString(m_config);
        assertTrue(written.matches("(?s).*<LogChannel level=\"INFO\"\\s+name=\"access\"/>.*"), written);

        Files.writeString(m_config, written.replace("\"INFO\"", "\"ERROR\""));
        // The modification time is set two seconds ahead so the reload check sees the edited file
        // as newer than the manager's own write.
        m_config.toFile().setLastModified(System.currentTimeMillis() + 2000);
        await(() -> m_handler.getChannel("access").getLevel() == LogConstants.LOG_LEVEL_ERROR);
    }

    @Test
    void aWriteBackSavesTheWritersAsTheyAreSet() throws Exception {
        // A writer registered straight with the handler, and absent from the file, must also
        // appear in what is written back.
        DefaultLogWriter extra = new DefaultLogWriter();
        extra.setName("extra");
        m_handler.registerWriter(extra);
        ObjectName writer = new ObjectName("logtest:name=csf.file.writer,type=csf.log.writer");
        ObjectName access = new ObjectName("logtest:name=access,type=csf.log.channel");
        ConnectorClient client = new ConnectorClient();
        SecureMBeanServer remote = client.connect(InetAddress.getByName("127.0.0.1"), m_port, 3000, (e, c) -> { });
        try {
            remote.setAttribute(writer, new Attribute("Prefix", "app"));
            remote.setAttribute(writer, new Attribute("Suffix", ".log"));
            remote.setAttribute(writer, new Attribute("BufferSize", 2048));
            remote.setAttribute(writer, new Attribute("Locale", Locale.US));
            remote.setAttribute(access, new Attribute("Level", "INFO"));
            // Waits on the level change because it is set last; the writer properties set before
            // it are then checked in the same file.
            await(() -> config().contains("level=\"INFO\""));
            for (String saved : new String[] {"prefix=\"app\"", "suffix=\".log\"", "bufferSize=\"2048\"", "locale=\"en_US\"", "name=\"extra\""})
                assertTrue(config().contains(saved), config());
            // Clearing the locale must drop the attribute from the saved writer, checked once the
            // ERROR level shows the file was rewritten again.
            remote.setAttribute(writer, new Attribute("Locale", null));
            remote.setAttribute(access, new Attribute("Level", "ERROR"));
        } finally {
            client.disconnect(remote);
            m_handler.unregisterWriter("extra");
        }
        await(() -> config().contains("level=\"ERROR\""));
        assertFalse(config().contains("locale="), config());
    }

    @Test
    void aFileWriterWritesOnAfterARestartAndAFileItCouldNotCreate() throws Exception {
        // A writer built by hand, with its own directory and channel, so restarting it leaves the
        // configured writers alone.
        Path dir = Files.createDirectory(m_dir.resolve("own"));
        FileLogWriter writer = new FileLogWriter();
        writer.setName("own");
        writer.setDirectory(dir.toFile());
        writer.setDelay(100);
        writer.registerMessageFormat("$DEFAULT$", BundleLogMessageFormat.class);
        m_handler.registerWriter(writer);
        m_handler.addWriter("own", "own");
        LogChannel channel = m_handler.getChannel("own");
        try {
            channel.log(LogConstants.LOG_LEVEL_INFO, "before the restart");
            await(() -> logged(dir).contains("before the restart"));
            // destroy then init restarts the writer in place; the channel must keep logging
            // through it.
            writer.destroy();
            writer.init();
            channel.log(LogConstants.LOG_LEVEL_INFO, "after the restart");
            await(() -> logged(dir).contains("after the restart"));

            // The files are deleted first because Files.delete refuses a non-empty directory;
            // without the directory the restarted writer cannot create its file.
            writer.destroy();
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.collect(Collectors.toList()))
                    Files.delete(file);
            }
            Files.delete(dir);
            writer.init();
            channel.log(LogConstants.LOG_LEVEL_INFO, "no directory");
            Thread.sleep(500); // past the delay: the writer cannot create its file
            // Once the directory exists again the next batch must be written, so the earlier
            // failure must not have stopped the writer.
            Files.createDirectory(dir);
            channel.log(LogConstants.LOG_LEVEL_INFO, "the directory is back");
            await(() -> logged(dir).contains("the directory is back"));
        } finally {
            m_handler.unregisterWriter("own");
        }
    }

    /**
     * Reads the configuration file, wrapping the checked IOException so the call can sit inside a
     * BooleanSupplier.
     */
    private String config() {
        try {
            return Files.readString(m_config);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Path> files() {
        return files(m_logs);
    }

    private List<Path> files(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String logged() {
        return logged(m_logs);
    }

    /**
     * Joins the text of every file in the directory, in whatever order Files.list gives them.
     */
    private String logged(Path dir) {
        StringBuilder text = new StringBuilder();
        for (Path file : files(dir)) {
            try {
                text.append(Files.readString(file));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return text.toString();
    }

    /**
     * Checks the condition up to 100 times, 100 ms apart, about ten seconds, then asserts it once
     * more so a timeout fails as a plain assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
