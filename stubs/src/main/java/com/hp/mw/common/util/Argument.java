/*
 * Stand-in for the absent maker's library class Argument, written from its callers in this
 * project: the declaration of one command-line switch.
 */
package com.hp.mw.common.util;

/**
 * A switch <code>-name</code> taking between a least and a most number of values; a flag takes
 * none. Description and value label are for the usage text only.
 */
public class Argument {

    final String m_name;
    final boolean m_required;
    final int m_minValues;
    final int m_maxValues;
    final String m_description;
    final String m_valueLabel;

    /** A flag. */
    public Argument(String name, boolean required) {
        this(name, required, 0, 0, null, null);
    }

    /** A switch taking at most one value, which must be given if valueRequired. */
    public Argument(String name, boolean required, boolean acceptsValue, boolean valueRequired) {
        this(name, required, acceptsValue && valueRequired ? 1 : 0, acceptsValue ? 1 : 0, null, null);
    }

    public Argument(String name, boolean required, int minValues, int maxValues, String description, String valueLabel) {
        m_name = name;
        m_required = required;
        m_minValues = minValues;
        m_maxValues = maxValues;
        m_description = description;
        m_valueLabel = valueLabel;
    }

    public String getName() {
        return m_name;
    }

    public boolean getAcceptsValue() {
        return m_maxValues > 0;
    }
}
