package com.hp.mwlabs.csf.embeddors.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.swing.SwingUtils;
import com.hp.mwlabs.common.naming.event.GenericEventDirContext;

import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The view components of the Swing server, without a screen. */
class ViewsTest {

    @TempDir
    Path dir;

    /** The labels of the node's subtree, depth first, children indented by two spaces. */
    private static void labels(TreeModel model, Object node, String indent, List<String> out) {
        out.add(indent + node);
        for (int i = 0; i < model.getChildCount(node); i++)
            labels(model, model.getChild(node, i), indent + "  ", out);
    }

    @Test
    void configurationViewShowsElementsWithTheirAttributesFirstAndCommentsButNoExternalEntities() throws Exception {
        Files.writeString(dir.resolve("secret.txt"), "secret");
        Path file = Files.writeString(dir.resolve("deploy.xml"), "<!DOCTYPE Kernel [<!ENTITY e SYSTEM 'secret.txt'>]>"
                + "<Kernel a='1'><!-- c --><Service name='s' class='x.S'><Configuration url='s.xml'/></Service>&e;</Kernel>");
        URL url = file.toUri().toURL();
        ConfigurationBrowser browser = new ConfigurationBrowser();
        browser.addURL(url);
        List<String> tree = new ArrayList<>();
        labels(browser.getTreeModel(url), browser.getTreeModel(url).getRoot(), "", tree);
        assertEquals(List.of(url.toString(), "  Kernel", "    a=1", "    <!-- c -->", "    Service",
                "      class=x.S", "      name=s", "      Configuration", "        url=s.xml"), tree);
        assertEquals(1, browser.getTabCount());
        assertEquals("[" + url + "]", browser.getClientProperty("$TITLE$"));
        assertThrows(LocalizedIllegalArgumentException.class, () -> browser.addURL(null));
    }

    /** Counts its refreshes. */
    static class CountingBrowser extends JNDIBrowser {
        int refreshes;

        CountingBrowser() throws Exception {
        }

        public void refresh() {
            refreshes++;
            super.refresh();
        }
    }

    @Test
    void registryViewIsBuiltByItsFirstRefreshAndRefreshesOncePerChangeHoweverOftenRefreshed() throws Exception {
        GenericEventDirContext registry = new GenericEventDirContext("CSF", null);
        ((Context) registry.createSubcontext("kernel")).bind("a", "service a");
        CountingBrowser browser = new CountingBrowser();
        browser.setContext(registry);
        // a browser opened before the kernel ran is built when the kernel's registry comes
        browser.refresh();
        browser.refresh();
        browser.refresh();
        JTree tree = (JTree) SwingUtils.findChild(browser, JTree.class);
        List<String> labels = new ArrayList<>();
        labels(tree.getModel(), tree.getModel().getRoot(), "", labels);
        assertEquals(List.of("CSF", "  kernel", "    a"), labels);

        browser.refreshes = 0;
        ((Context) registry.lookup("kernel")).bind("b", "service b");
        assertEquals(1, browser.refreshes);
        browser.refreshes = 0;
        registry.bind("c", "service c");
        assertEquals(1, browser.refreshes);
    }

    @Test
    void logViewShowsTheStandardStreamsUntilDestroyed() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        LogTextArea outArea = new LogTextArea();
        LogTextArea errArea = new LogTextArea();
        LogBrowser browser = new LogBrowser();
        browser.initialize(outArea, errArea);
        try {
            System.out.println("to out");
            System.err.println("to err");
            for (int i = 0; i < 50 && !(outArea.getText().contains("to out") && errArea.getText().contains("to err")); i++)
                Thread.sleep(100);
        } finally {
            browser.destroy();
        }
        assertSame(out, System.out);
        assertSame(err, System.err);
        assertEquals("to out" + System.lineSeparator(), outArea.getText());
        assertEquals("to err" + System.lineSeparator(), errArea.getText());
        assertEquals("[STDOUT]", browser.getClientProperty("$TITLE$"));
    }
}
