/*
 * Tests ConfigurationManagerImpl against real files in a temporary directory. The tests cover
 * loading a configuration by URL, writing a changed document back to its file in an indented UTF-8
 * form, telling listeners only of edits made outside the manager, changing a monitor's polling
 * frequency, and ConfigurationSupport setting an attribute path. Each test gets a new manager,
 * initialized before it runs and destroyed after it.
 */
package com.hp.mwlabs.csf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ConfigurationManagerTest {

    @TempDir
    Path m_dir;

    ConfigurationManagerImpl m_mgr = new ConfigurationManagerImpl();

    @BeforeEach
    void initialize() throws Exception {
        // The cast fixes which initializeManager overload a null first argument binds to.
        m_mgr.initializeManager((ManagerAnchor) null, null);
    }

    @AfterEach
    void destroy() throws Exception {
        m_mgr.destroyManager();
    }

    /**
     * Writes the text as UTF-8 to a file of that name in the test's temporary directory, replacing
     * any earlier content, and returns the file's file: URL, the form the manager loads by.
     */
    URL write(String name, String text) throws Exception {
        Path file = m_dir.resolve(name);
        Files.writeString(file, text, StandardCharsets.UTF_8);
        return file.toUri().toURL();
    }

    @Test
    void loadsByUrlMissingIsEmptyMalformedNamesTheUrl() throws Exception {
        URL url = write("kernel.xml", "<Kernel deploymentReloadFrequency=\"10\"><Service name=\"a\"/></Kernel>");
        Configuration conf = m_mgr.cloneConfiguration(url);
        assertEquals("10", conf.getDocumentElement().getAttribute("deploymentReloadFrequency"));
        // The configuration's timestamp is expected to equal the file's last-modified time in
        // milliseconds.
        assertEquals(Files.getLastModifiedTime(m_dir.resolve("kernel.xml")).toMillis(), conf.getTimestamp());

        // A URL to a file that does not exist gives an empty configuration whose document has no
        // root element, not an exception.
        assertNull(m_mgr.cloneConfiguration(m_dir.resolve("none.xml").toUri().toURL()).getDocument().getDocumentElement());

        URL bad = write("bad.xml", "<Kernel>");
        // "<Kernel>" has no closing tag, so parsing fails; the lambda covers both the clone and
        // getDocument, so the failure may surface at either, and its message must name the URL.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> m_mgr.cloneConfiguration(bad).getDocument());
        assertEquals("Configuration " + bad + " cannot be parsed.", e.getMessage());
    }

    @Test
    void modifiedDocumentIsWrittenToItsFile() throws Exception {
        URL url = write("kernel.xml", "<?xml version=\"1.0\"?>\n<Kernel>\n  <!-- kept -->\n  <Service name=\"a\"/>\n</Kernel>\n");
        // The callback adds a second Service element with a non-ASCII name and returns true, after
        // which the file is expected to be rewritten.
        Configuration conf = m_mgr.modifyConfiguration(url, c -> {
            Element service = c.getDocument().createElement("Service");
            service.setAttribute("name", "b\u00e9");
            service.setAttribute("class", "x.Y");
            c.getDocumentElement().appendChild(service);
            return true;
        });
        Path file = m_dir.resolve("kernel.xml");
        String nl = System.lineSeparator();
        // The expected text shows the writer's format: an encoding declaration added, three-space
        // indentation, the comment kept, attributes sorted by name with each further one on its
        // own line under the first, and the platform line separator.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl
            + "<Kernel>" + nl
            + "   <!-- kept -->" + nl
            + "   <Service name=\"a\"/>" + nl
            + "   <Service class=\"x.Y\"" + nl
            + "            name=\"b\u00e9\"/>" + nl
            + "</Kernel>" + nl, Files.readString(file, StandardCharsets.UTF_8));
        // The stored timestamp is the file's, so the kernel sees its own write as newer.
        assertEquals(Files.getLastModifiedTime(file).toMillis(), conf.getTimestamp());
        // Cloning again reads the rewritten file, so it sees both Service elements.
        assertEquals(2, m_mgr.cloneConfiguration(url).getDocumentElement().getElementsByTagName("Service").getLength());
    }

    @Test
    void listenerIsToldOnceOfAnOutsideChangeAndNotOfTheManagersWrite() throws Exception {
        URL url = write("kernel.xml", "<Kernel/>");
        // The listener queues each configuration and handback it is given, so the test can wait
        // for calls with a timeout.
        BlockingQueue<Object[]> told = new LinkedBlockingQueue<>();
        m_mgr.addConfigurationListener((c, handback) -> told.add(new Object[] { c, handback }), url, "deployment", 1);

        m_mgr.modifyConfiguration(url, c -> {
            c.getDocumentElement().setAttribute("by", "manager");
            return true;
        });
        // No call may arrive within 2.5 seconds of the manager's own write, since the stored
        // timestamp already matches the file.
        assertNull(told.poll(2500, TimeUnit.MILLISECONDS));

        write("kernel.xml", "<Kernel by=\"editor\"/>");
        Object[] call = told.poll(5, TimeUnit.SECONDS);
        assertEquals("editor", ((Configuration) call[0]).getDocumentElement().getAttribute("by"));
        assertEquals("deployment", call[1]);
        // A second poll checks that the outside edit is reported once, not on every later check.
        assertNull(told.poll(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    void monitorTakesANewFrequency() throws Exception {
        URL url = write("kernel.xml", "<Kernel/>");
        BlockingQueue<Object> told = new LinkedBlockingQueue<>();
        Timer timer = new Timer(true);
        // The monitor starts at a frequency of 3600, too slow to fire during the test, so a prompt
        // notice can only come from the new frequency set next.
        ConfigurationManagerMonitor monitor = new ConfigurationManagerMonitor((c, handback) -> told.add(handback), new ConfigurationManagerMaster(url), "h", 3600, timer);
        monitor.setFrequency(1);
        // The modification time is pushed 10 seconds ahead so the file is surely newer than the
        // stored timestamp, even where file times are coarse.
        Files.setLastModifiedTime(m_dir.resolve("kernel.xml"), FileTime.fromMillis(System.currentTimeMillis() + 10000));
        assertEquals("h", told.poll(5, TimeUnit.SECONDS));
        monitor.destroy();
        timer.cancel();
    }

    @Test
    void settingCreatesAStepFoundOnlyDeeperDown() throws Exception {
        URL url = write("agent.xml", "<Agent><Security><Connector port=\"1\"/></Security></Agent>");
        ConfigurationSupport support = new ConfigurationSupport(m_mgr, m_mgr.cloneConfiguration(url), "Agent");
        // "/Agent/Connector" exists only under Security, not directly under Agent; setting it
        // creates a new Connector under Agent and leaves the deeper one alone, as the next two
        // assertions check.
        support.setAttribute("/Agent/Connector", "port", 2001);
        assertEquals(2001, support.getAttribute("/Agent/Connector", "port", 0));
        assertEquals("1", support.getAttribute("/Agent/Security/Connector", "port", null));
    }
}
