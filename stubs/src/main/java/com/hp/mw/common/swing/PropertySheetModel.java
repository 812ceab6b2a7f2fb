/*
 * Stand-in for the absent maker's library interface PropertySheetModel, written from its callers
 * in this project: properties grouped in categories, read by SwingPropertySheet as a table.
 */
package com.hp.mw.common.swing;

import javax.swing.table.TableModel;

/**
 * As a table: two columns, name and value; each category is a row of its own, followed by the
 * rows of its properties. Changes are reported as table model events.
 */
public interface PropertySheetModel extends TableModel {

    void addCategory(String name, String toolTip);

    void addProperty(SwingProperty property, String category);

    void removeAllProperties(String category);

    /** Whether the row shows a category rather than a property. */
    boolean isCategory(int row);

    /** The category's tool tip or the property's description (may be null). */
    String getToolTip(int row);
}
