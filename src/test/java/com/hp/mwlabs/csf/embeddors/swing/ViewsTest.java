/*
 * Tests the Swing server's view components headless: the configuration browser, the
 * naming-registry browser and the log browser. Each test builds a component and feeds it a
 * deployment file, a naming context or the standard streams. It then checks the tree labels and
 * the client properties "$TITLE$", "$STATUS$" and "$ACTIONS$" that the component publishes.
 * Several tests check that updates run on the event dispatch thread; an empty invokeAndWait is
 * used to wait until events queued before it have run.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.swing.SwingUtils;
import com.hp.mwlabs.common.naming.event.GenericEventDirContext;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.event.EventDirContext;
import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The view components of the Swing server, without a screen. */
class ViewsTest {

    /**
     * JUnit gives each test a fresh temporary directory, so files written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    /** The labels of the node's subtree, depth first, children indented by two spaces. */
    private static void labels(TreeModel model, Object node, String indent, List<String> out) {
        // A node is written before its children, each level indented two more spaces; for example,
        // the root becomes "" + root and its first child "  " + child.
        out.add(indent + node);
        for (int i = 0; i < model.getChildCount(node); i++)
            labels(model, model.getChild(node, i), indent + "  ", out);
    }

    /**
     * The DOCTYPE declares an external entity that points at secret.txt, and the body references
     * &e;. Because the expected list has no line for it, the reference must not be expanded.
     * Attributes come before the comment and child elements, and class=x.S is listed before name=s
     * even though it is written after it.
     */
    @Test
    void configurationViewShowsElementsWithTheirAttributesFirstAndCommentsButNoExternalEntities() throws Exception {
        // The file gives the entity real content, so any expansion would add a visible line to the
        // tree.
        Files.writeString(dir.resolve("secret.txt"), "secret");
        Path file = Files.writeString(dir.resolve("deploy.xml"), "<!DOCTYPE Kernel [<!ENTITY e SYSTEM 'secret.txt'>]>"
                + "<Kernel a='1'><!-- c --><Service name='s' class='x.S'><Configuration url='s.xml'/></Service>&e;</Kernel>");
        URL url = file.toUri().toURL();
        ConfigurationBrowser browser = new ConfigurationBrowser();
        browser.addURL(url);
        List<String> tree = new ArrayList<>();
        labels(browser.getTreeModel(url), browser.getTreeModel(url).getRoot(), "", tree);
        // The root is labelled with the URL string, attributes as name=value, and the comment in
        // its XML form.
        assertEquals(List.of(url.toString(), "  Kernel", "    a=1", "    <!-- c -->", "    Service",
                "      class=x.S", "      name=s", "      Configuration", "        url=s.xml"), tree);
        assertEquals(1, browser.getTabCount());
        // The title property holds the loaded URL wrapped in brackets.
        assertEquals("[" + url + "]", browser.getClientProperty("$TITLE$"));
        // A null URL is refused rather than adding an empty tab.
        assertThrows(LocalizedIllegalArgumentException.class, () -> browser.addURL(null));
    }

    /**
     * The second action published under "$ACTIONS$" reloads the selected tab. The test calls it
     * from the test thread and records, for each component added to the browser, whether the add
     * ran on the event thread.
     */
    @Test
    void configurationRefreshReloadsTheSelectedTabOnTheEventThread() throws Exception {
        Path file = Files.writeString(dir.resolve("a.xml"), "<A/>");
        ConfigurationBrowser browser = new ConfigurationBrowser();
        browser.addURL(file.toUri().toURL());
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        browser.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        });
        // The file is rewritten before the reload, so the rebuilt tab must show the new root B.
        Files.writeString(file, "<B/>");
        ((Action[]) browser.getClientProperty("$ACTIONS$"))[1].actionPerformed(null);
        // Polls for up to 50 × 100 ms, five seconds, until the first component is added.
        for (int i = 0; i < 50 && onEventThread.isEmpty(); i++)
            Thread.sleep(100);
        // Waits for anything still queued on the event thread, so a second add would be recorded
        // before the assertion.
        SwingUtilities.invokeAndWait(() -> { });
        // Exactly one component was added, and it was added on the event thread.
        assertEquals(List.of(true), onEventThread);
        // Tab 0 is a JScrollPane whose viewport view is the configuration JTree.
        JTree tree = (JTree) ((JScrollPane) browser.getComponentAt(0)).getViewport().getView();
        assertEquals("B", tree.getModel().getChild(tree.getModel().getRoot(), 0).toString());
    }

    /** Counts its refreshes. */
    static class CountingBrowser extends JNDIBrowser {
        /**
         * Counts every refresh call, including those the browser makes itself when the registry
         * changes.
         */
        int refreshes;
        /**
         * Combined with |=, so once any refresh runs off the event thread the flag stays true.
         */
        boolean offEventThread;

        CountingBrowser() throws Exception {
        }

        /**
         * Records the call before delegating, so a refresh whose superclass work fails is still
         * counted.
         */
        public void refresh() {
            refreshes++;
            offEventThread |= !SwingUtilities.isEventDispatchThread();
            super.refresh();
        }
    }

    @Test
    void registryViewIsBuiltByItsFirstRefreshAndRefreshesOncePerChangeHoweverOftenRefreshed() throws Exception {
        // A registry rooted at "CSF" holding kernel/a, which gives the three labels expected
        // below.
        GenericEventDirContext registry = new GenericEventDirContext("CSF", null);
        ((Context) registry.createSubcontext("kernel")).bind("a", "service a");
        CountingBrowser browser = new CountingBrowser();
        browser.setContext(registry);
        // a browser opened before the kernel ran is built when the kernel's registry comes
        browser.refresh();
        // The repeated refreshes must not add nodes twice; the labels below still show each node
        // once.
        browser.refresh();
        browser.refresh();
        // findChild searches the browser's component hierarchy for its JTree.
        JTree tree = (JTree) SwingUtils.findChild(browser, JTree.class);
        List<String> labels = new ArrayList<>();
        labels(tree.getModel(), tree.getModel().getRoot(), "", labels);
        assertEquals(List.of("CSF", "  kernel", "    a"), labels);

        // a change rebuilds the tree on the event thread
        browser.refreshes = 0;
        // Both counters are reset so that only the refreshes caused by the bindings below are
        // measured.
        browser.offEventThread = false;
        ((Context) registry.lookup("kernel")).bind("b", "service b");
        // Lets the refresh that the bind event scheduled on the event thread run before counting.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, browser.refreshes);
        browser.refreshes = 0;
        // A change at the registry root also causes exactly one refresh.
        registry.bind("c", "service c");
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, browser.refreshes);
        // Every refresh that a change caused ran on the event thread.
        assertFalse(browser.offEventThread);
    }

    @Test
    void registryViewLooksANodeUpInTheNameSyntaxOfItsContext() throws Exception {
        // a slash-separated namespace holding "a/b"
        EventDirContext context = (EventDirContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EventDirContext.class},
                (proxy, method, args) -> {
                    // The proxy answers only the methods the browser needs; any other method
                    // returns null.
                    switch (method.getName()) {
                    case "getNameInNamespace": return "root";
                    // The parser builds a CompositeName, whose components are separated by "/".
                    case "getNameParser": return (NameParser) CompositeName::new;
                    // An empty NamingEnumeration, so listing the context yields no children.
                    case "listBindings": return new BasicAttributes().getAll();
                    case "getAttributes": return new BasicAttributes("kind", "leaf");
                    case "lookup":
                        // Only the String "a/b" resolves, so the browser must join the path
                        // components with the context's parser before calling lookup.
                        if (args[0].equals("a/b"))
                            return "service b";
                        throw new NameNotFoundException(args[0].toString());
                    default: return null;
                    }
                });
        JNDIBrowser browser = new JNDIBrowser();
        browser.setContext(context);
        browser.refresh();
        // Selecting root → a → b; the root component is left out of the looked-up name, which
        // gives the title [a/b].
        browser.valueChanged(new TreeSelectionEvent(browser, new TreePath(new Object[] {"root", "a", "b"}), true, null, null));
        assertEquals("[a/b]", browser.getClientProperty("$TITLE$"));
    }

    @Test
    void registryViewShowsWhatItReadAndWhyAListingFailed() throws Exception {
        GenericEventDirContext registry = new GenericEventDirContext("CSF", null);
        registry.bind("a", "service a");
        JNDIBrowser browser = new JNDIBrowser();
        browser.setContext(registry);
        browser.refresh();
        JTree tree = (JTree) SwingUtils.findChild(browser, JTree.class);
        // Two rows: the visible root CSF and its child a.
        assertEquals(2, tree.getRowCount());

        // Every method of this bound Context throws, so listing b fails.
        registry.bind("b", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            throw new NamingException("not listed");
        }));
        SwingUtilities.invokeAndWait(() -> { });
        // b still appears as row 2 even though its listing failed.
        assertEquals(3, tree.getRowCount());
        assertEquals("b", tree.getPathForRow(2).getLastPathComponent().toString());
        // The status property carries the listing failure, prefixed with a fixed message.
        assertEquals("The registry cannot be read: javax.naming.NamingException: not listed", browser.getClientProperty("$STATUS$"));
        registry.unbind("b");
        SwingUtilities.invokeAndWait(() -> { });
        // Once the failing binding is gone, the next refresh clears the status to null.
        assertEquals(null, browser.getClientProperty("$STATUS$"));
    }

    @Test
    void logViewShowsTheStandardStreamsUntilDestroyed() throws Exception {
        // The original streams are kept so the test can check that destroy puts them back.
        PrintStream out = System.out;
        PrintStream err = System.err;
        LogTextArea outArea = new LogTextArea();
        LogTextArea errArea = new LogTextArea();
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        outArea.getDocument().addDocumentListener(new DocumentListener() {
            // Records the thread of every insertion into the stdout area.
            public void insertUpdate(DocumentEvent e) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }

            public void removeUpdate(DocumentEvent e) {
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        LogBrowser browser = new LogBrowser();
        browser.initialize(outArea, errArea);
        try {
            System.out.println("to out");
            System.err.println("to err");
            // Polls for up to five seconds until both areas show their line.
            for (int i = 0; i < 50 && !(outArea.getText().contains("to out") && errArea.getText().contains("to err")); i++)
                Thread.sleep(100);
        } finally {
            // In finally, so the process streams are restored even if the wait is interrupted.
            browser.destroy();
        }
        assertSame(out, System.out);
        assertSame(err, System.err);
        // The area holds exactly the one printed line, with the platform line separator.
        assertEquals("to out" + System.lineSeparator(), outArea.getText());
        // There was at least one insertion and none ran off the event thread; the list is shown if
        // the check fails.
        assertTrue(!onEventThread.isEmpty() && !onEventThread.contains(false), onEventThread.toString());
        assertEquals("to err" + System.lineSeparator(), errArea.getText());
        // The title names the stdout view, [STDOUT].
        assertEquals("[STDOUT]", browser.getClientProperty("$TITLE$"));
    }
}
