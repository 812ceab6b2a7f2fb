/*
 * Stand-in for the absent maker's library class SwingProperty, written from its callers in this
 * project: a named value with a description, shown by SwingPropertySheet.
 */
package com.hp.mw.common.swing;

public class SwingProperty {

    private final String m_name;
    private final Object m_value;
    private final String m_description;

    public SwingProperty(String name, Object value) {
        this(name, value, null);
    }

    public SwingProperty(String name, Object value, String description) {
        m_name = name;
        m_value = value;
        m_description = description;
    }

    public String getName() {
        return m_name;
    }

    public Object getValue() {
        return m_value;
    }

    public String getDescription() {
        return m_description;
    }
}
