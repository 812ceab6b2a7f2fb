/*
 * Stand-in for the absent maker's library class SwingPropertySheet, written from its callers in
 * this project: shows a PropertySheetModel as a name/value table with category rows in bold.
 */
package com.hp.mw.common.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;

public class SwingPropertySheet extends JComponent {

    public SwingPropertySheet(final PropertySheetModel model) {
        setLayout(new BorderLayout());
        JTable table = new JTable(model) {
            public String getToolTipText(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                return row < 0 ? null : model.getToolTip(row);
            }
        };
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
                Component c = super.getTableCellRendererComponent(t, value, selected, focus, row, column);
                c.setFont(model.isCategory(row) ? t.getFont().deriveFont(Font.BOLD) : t.getFont());
                return c;
            }
        });
        ToolTipManager.sharedInstance().registerComponent(table);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }
}
