/*
 * Stand-in for the absent maker's library class DefaultPropertySheetModel, written from its
 * callers in this project: the list-backed PropertySheetModel.
 */
package com.hp.mw.common.swing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class DefaultPropertySheetModel extends AbstractTableModel implements PropertySheetModel {

    /** Category names in the order added; each maps to its tool tip and its property list. */
    private final List m_categories = new ArrayList();
    private final Map m_toolTips = new HashMap();
    private final Map m_properties = new HashMap();

    public void addCategory(String name, String toolTip) {
        if (!m_categories.contains(name)) {
            m_categories.add(name);
            m_properties.put(name, new ArrayList());
        }
        m_toolTips.put(name, toolTip);
        fireTableDataChanged();
    }

    public void addProperty(SwingProperty property, String category) {
        ((List) m_properties.get(category)).add(property);
        fireTableDataChanged();
    }

    public void removeAllProperties(String category) {
        ((List) m_properties.get(category)).clear();
        fireTableDataChanged();
    }

    /** A category name (String) or a SwingProperty. */
    private Object getRow(int row) {
        for (int i = 0; i < m_categories.size(); i++) {
            if (row == 0)
                return m_categories.get(i);
            List properties = (List) m_properties.get(m_categories.get(i));
            if (row <= properties.size())
                return properties.get(row - 1);
            row -= properties.size() + 1;
        }
        return null;
    }

    public boolean isCategory(int row) {
        return getRow(row) instanceof String;
    }

    public String getToolTip(int row) {
        Object value = getRow(row);
        return value instanceof String ? (String) m_toolTips.get(value) : ((SwingProperty) value).getDescription();
    }

    public int getRowCount() {
        int count = m_categories.size();
        for (int i = 0; i < m_categories.size(); i++)
            count += ((List) m_properties.get(m_categories.get(i))).size();
        return count;
    }

    public int getColumnCount() {
        return 2;
    }

    public String getColumnName(int column) {
        return column == 0 ? "Property" : "Value";
    }

    public Object getValueAt(int row, int column) {
        Object value = getRow(row);
        if (value instanceof String)
            return column == 0 ? value : null;
        return column == 0 ? ((SwingProperty) value).getName() : ((SwingProperty) value).getValue();
    }
}
