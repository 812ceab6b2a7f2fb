package com.hp.mw.csf;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Service state keyed by an integer code whose display name comes from a resource bundle named
 * after this class; equality, ordering and hash use only the code.
 */
class ServiceState
    implements State, Comparable, Serializable
{
    /**
     * Holds this class's fully qualified name, also used as the resource bundle base name.
     */
    public final static String CLASS = ServiceState.class.getName();


    private int m_code;
    /**
     * Transient, so after deserialization it is null and getBundle reloads it on first use.
     */
    private transient ResourceBundle m_bundle;

    /** Creates a new instance of ServiceState */
    public ServiceState(int code) {
	m_code = code;
    }

    /**
     * Returns the state's name.
     */
    public String getName() {
	return getName(m_code);
    }

    /**
     * Returns the state's code.
     */
    public int getCode() {
	return m_code;
    }

    /**
     * Returns the state's code given a state name.
     *
     * @param stateName The state name.
     * @return The state code.
     */
    public int getCode(String stateName) {
        Enumeration keys;
	String test, key = null;

        for (keys=getBundle().getKeys();keys!=null && keys.hasMoreElements();) {
	    key = (String)keys.nextElement();
	    test = getBundle().getString(key);
	    if (test.equals(stateName))
		return Integer.parseInt(key);
        }
        // No value matches stateName.
        throw new IllegalArgumentException(stateName);
    }


    public String getName(int code) {
        // The code is turned into a decimal string, for example 6 becomes "6", and used as the
        // bundle key; a code with no entry makes getString throw MissingResourceException.
        return getBundle().getString(Long.toString(code));
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * @param obj the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;
        // Any State with the same code is equal, even when it is not a ServiceState.
        if (obj==null || !(obj instanceof State))
            return false;
	return (m_code == ((State)obj).getCode());
    }

    /**
     * Compares this object with the specified object for order.
     * Returns a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     * @param o  the Object to be compared.
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    public int compareTo(Object o) {
	// Null sorts before this state, and a non-State object sorts after it.
	if (o==null)
	    return 1;
	else if (!(o instanceof State))
	    return -1;
	else if (m_code < ((State)o).getCode())
	    return -1;
	else if (m_code > ((State)o).getCode())
	    return 1;
	else
	    return 0;
    }

    /**
     * Returns a hash code value for the object. This method is
     * supported for the benefit of hashtables.
     * Returns the state's code.
     */
    public int hashCode() {
	return m_code;
    }

    /**
     * Returns a String representation of this state.
     * This method is intended to be used only for debugging purposes, and the
     * content and format of the returned string may vary between
     * implementations. The returned string may be empty but may not be
     * <code>null</code>.
     * @return a String representation of this state.
     */
    public String toString() {
	// For code 6 this gives the bundle name followed by "(6)"; it throws if the bundle has no
	// entry for the code.
	StringBuffer sb;

	sb = new StringBuffer();
	sb.append(getName());
	sb.append("(");
	sb.append(m_code);
	sb.append(")");
	return sb.toString();
    }

    /**
     * The bundle is loaded lazily and cached; this is not synchronized, so two threads may both
     * load it.
     */
    private ResourceBundle getBundle() {
	if (m_bundle == null)
	    m_bundle = ResourceBundle.getBundle(CLASS);
        return m_bundle;
    }
}
