/*
 * Tests the attribute and operation panels of the MBean browser against a real in-process MBean
 * server. A plain Target object is wrapped in an ExtendedModelMBean and registered as
 * test:name=target. Host stands in for the main panel: its initialize does nothing and it hands
 * the panels the server. register must run before a panel is given the name, because it is
 * register that gives the host its server. The helpers find table rows and list entries by name.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.swing.SwingUtils;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/**
 * The attribute and operation panels against an in-process MBean server, headless: the host is a
 * MainPanel without its query list (whose drop target needs a display).
 */
class MainPanelTest {

    /** A managed resource with a writable attribute, one that cannot be read, and operations. */
    public static class Target {
        /**
         * Package-visible so tests can check that writes through the panel reached the resource.
         */
        int m_level = 1;
        public int getLevel() { return m_level; }
        public void setLevel(int level) { m_level = level; }
        /**
         * The getter always throws, to check that one unreadable attribute does not hide the
         * others.
         */
        public String getBroken() { throw new IllegalStateException("unreadable"); }
        public String repeat(String text, int times) { return text.repeat(times); }
        public void reset() { m_level = 0; }
    }

    static class Host extends MainPanel {
        MBeanServer m_agent;
        /**
         * Left empty so the query list is never built.
         */
        public void initialize() {}
        public MBeanServer getMBeanServer() { return m_agent; }
    }

    /**
     * newMBeanServer keeps no reference in the factory, so each test instance has its own server.
     */
    private final MBeanServer m_agent = MBeanServerFactory.newMBeanServer();
    private final Target m_target = new Target();
    private final Host m_host = new Host();

    private ObjectName register() throws Exception {
        ObjectName name = new ObjectName("test:name=target");
        m_agent.registerMBean(new ExtendedModelMBean(m_target), name);
        // The host reports a server only once the MBean is registered.
        m_host.m_agent = m_agent;
        return name;
    }

    /**
     * Column 0 holds attribute names; a missing name fails the test.
     */
    private static int row(TableModel model, String name) {
        for (int i = 0; i < model.getRowCount(); i++)
            if (name.equals(model.getValueAt(i, 0)))
                return i;
        throw new AssertionError("no row " + name);
    }

    @Test
    void attributesShowAndApplyTypedValues() throws Exception {
        ObjectName name = register();
        PropertyPanel panel = new PropertyPanel(m_host);
        panel.setMBean(name);
        TableModel model = ((JTable) SwingUtils.findChild(panel, JTable.class)).getModel();

        int level = row(model, "Level");
        // The value is shown as text, "1" rather than Integer 1.
        assertEquals("1", model.getValueAt(level, 1));
        assertTrue(model.isCellEditable(level, 1));
        // one unreadable attribute shows its failure and keeps the others
        assertTrue(String.valueOf(model.getValueAt(row(model, "Broken"), 1)).contains("unreadable"));

        // The text "7" is converted to an int before being written, and the cell then shows "7".
        model.setValueAt("7", level, 1);
        assertEquals(7, m_target.m_level);
        assertEquals("7", model.getValueAt(level, 1));
    }

    @Test
    void operationsInvokeWithConvertedParameters() throws Exception {
        ObjectName name = register();
        OperationPanel panel = new OperationPanel(m_host);
        panel.setMBean(name);
        JList list = (JList) SwingUtils.findChild(panel, JList.class);
        JTable table = (JTable) SwingUtils.findChild(panel, JTable.class);
        JTextField result = (JTextField) SwingUtils.findChild(panel, JTextField.class);

        // Selecting an operation shows its signature in the result field.
        select(list, "repeat");
        assertEquals("java.lang.String repeat(java.lang.String, int)", result.getText());
        // Row 0 is the first parameter and row 1 the second; "3" is converted to int for the times
        // argument.
        table.setValueAt("ab", 0, 1);
        table.setValueAt("3", 1, 1);
        // A null event invokes the selected operation with the table's values; "ab" repeated 3
        // times gives "ababab".
        panel.actionPerformed(null);
        assertEquals(ResourceManager.formatString(OperationPanel.CLASS, "RESULT_MESSAGE", "repeat", "ababab"), result.getText());

        select(list, "reset");
        panel.actionPerformed(null);
        assertEquals(0, m_target.m_level);
        // A void operation reports a message naming the operation, with no result value.
        assertEquals(ResourceManager.formatString(OperationPanel.CLASS, "VOID_RESULT_MESSAGE", "reset"), result.getText());

        // Clearing the MBean empties both the operation list and the parameter table.
        panel.setMBean(null);
        assertEquals(0, list.getModel().getSize());
        assertEquals(0, table.getRowCount());
    }

    /**
     * List elements are OperationListElement; the first one whose operation name matches is
     * selected.
     */
    private static void select(JList list, String operation) {
        for (int i = 0; i < list.getModel().getSize(); i++)
            if (((OperationListElement) list.getModel().getElementAt(i)).getOperationInfo().getName().equals(operation)) {
                list.setSelectedIndex(i);
                return;
            }
        throw new AssertionError("no operation " + operation);
    }
}
