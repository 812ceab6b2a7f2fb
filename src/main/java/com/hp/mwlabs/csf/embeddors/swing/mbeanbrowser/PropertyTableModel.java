/*
 * Backs a two-column attribute and value table for one MBean, reached through MainPanel's MBean
 * server. refresh reads the attribute info, sorts it by name, and caches each readable attribute's
 * value, or the exception raised while reading it. setMBeanName calls refresh only when the name
 * actually changes. getValueAt renders cached values with MBeanBrowserUtils.objectToString, and
 * setValueAt converts edited input with objectFromString, writes it and updates the cache. A
 * failed refresh or write is unwrapped to a root cause and shown in a dialog, with aborts reported
 * as information rather than errors.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.jmx.mbeanserver.swing.AbortedException;

import java.awt.Cursor;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.ObjectName;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class PropertyTableModel extends AbstractTableModel
{
    public static final String CLASS = PropertyTableModel.class.getName();

    // the parent MBeanBrowser
    private MainPanel m_main = null;
    // the current MBean name
    private ObjectName m_objectName = null;

    // the list of values
    private ArrayList m_propVals = new ArrayList(); // Object
    // the list of info
    private ArrayList m_propInfo = new ArrayList(); // MBeanAttributeInfo
    // an array of attribute info by row
    private MBeanAttributeInfo[] m_attributes = null;

    public PropertyTableModel(MainPanel main)
    {
	m_main = main;
    }

    // Gets set with each new MBean selection

    public void setMBeanName(ObjectName name)
    {
	// isEqual treats two nulls as equal, so selecting the same MBean again does not reload it;
	// call refresh directly to reload.
	if (isEqual(m_objectName,name) == false)
	{
	    m_objectName = name;
	    refresh();
	}
    }

    // always the current MBean
    public void refresh()
    {
	// clean up existing
	m_attributes = null;
	// The caches are cleared first, so a null name leaves an empty table.
	m_propInfo.clear();
	m_propVals.clear();

	// rebuild and refresh
	if (m_objectName != null)
	{
		try
		{
		// Shows a wait cursor during the server calls; the finally block restores the default
		// cursor on every path.
		m_main.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_attributes = m_main.getMBeanServer().getMBeanInfo(m_objectName).getAttributes();

		// order the attributes by name
		TreeSet sorted = new TreeSet(new AttributeComparator());
		// can use TreeSet to assure only one of each
		for (int i = 0; i < m_attributes.length; i++)
		{
		    // The TreeSet orders entries by name and keeps only one per name. For example, infos
		    // named "b", "a", "c" are iterated as "a", "b", "c".
		    sorted.add(m_attributes[i]);
		}

		// populate both arrays
		int index = 0;
		Iterator it = sorted.iterator();
		while (it.hasNext())
		{
		    // cache info
		    m_attributes[index] = (MBeanAttributeInfo)it.next(); // better be same type
		    // m_attributes is overwritten in sorted order, so the row index used by isCellEditable
		    // matches the row in m_propInfo.
		    m_propInfo.add(m_attributes[index]);

		    if (m_attributes[index].isReadable())
		    {
			// get values
			String attName = m_attributes[index].getName();
			String attType = m_attributes[index].getType();

			// cache values; a value that cannot be read (remotely, one that is not
			// serializable) shows its failure instead
			Object attValue;
			try
			{
			    attValue = m_main.getMBeanServer().getAttribute(m_objectName,attName);
			}
			catch (AbortedException e)
			{
			    // An abort is rethrown to the outer handler, which drops the whole table; any
			    // other failure becomes this attribute's value.
			    throw e;
			}
			catch (Exception e)
			{
			    // The exception's cause is stored when there is one, otherwise the exception
			    // itself, and it is rendered like any other value.
			    attValue = e.getCause() != null ? e.getCause() : e;
			}
			m_propVals.add(attValue);
		    }
		    else
		    {
			// A null placeholder for a non-readable attribute keeps m_propVals aligned with
			// m_propInfo row for row.
			m_propVals.add(null);
		    }

		    // next
		    index++;
		}
	    }
	    catch (final Throwable t)
	    {
		// A failure to read the attribute list, or an abort, drops the whole table instead of
		// showing a partial one.
		m_attributes = null;
		m_propInfo.clear();
		m_propVals.clear();
		Throwable rootCause = null;
		// One wrapper layer is unwrapped according to its type. For a PrivilegedActionException,
		// its content is further unwrapped as MBeanException, then InvocationTargetException, then
		// WrapperRuntimeException, each at most once.
		if (t instanceof MBeanException)
		{
		    rootCause = ((MBeanException)t).getTargetException();
		}
		else if (t instanceof InvocationTargetException)
		{
		    rootCause = ((InvocationTargetException)t).getTargetException();
		}
		else if (t instanceof WrapperRuntimeException)
		{
		    rootCause = ((WrapperRuntimeException)t).getRootCause();
		}
		else if (t instanceof PrivilegedActionException)
		{
		    rootCause = ((PrivilegedActionException)t).getException();
		    if (rootCause instanceof MBeanException)
		    {
				rootCause = ((MBeanException)rootCause).getTargetException();
		    }
		    if (rootCause instanceof InvocationTargetException)
		    {
				rootCause = ((InvocationTargetException)rootCause).getTargetException();
		    }
		    if (rootCause instanceof WrapperRuntimeException)
		    {
				rootCause = ((WrapperRuntimeException)rootCause).getRootCause();
		    }
		}
		// When no wrapper matched, or unwrapping produced null, the original throwable is
		// reported.
		if (rootCause == null)
		{
		    rootCause = t;
		}
		if (rootCause instanceof AbortedException)
		{
			// An abort gets an information dialog and no stack trace.
			JOptionPane.showMessageDialog(m_main,ResourceManager.getString(CLASS,"ABORT_MESSAGE","Aborted"),ResourceManager.getString(CLASS,"ABORT_TITLE","Operation Aborted"),JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			rootCause.printStackTrace();
		    JOptionPane.showMessageDialog(m_main,ResourceManager.formatString(CLASS,"ERROR_MESSAGE",rootCause),ResourceManager.getString(CLASS,"ERROR_TITLE"),JOptionPane.ERROR_MESSAGE);
		}
	    }
	    finally
	    {
		m_main.setCursor(Cursor.getDefaultCursor());
	    }
	}

	// assume the worst
	fireTableChanged(new TableModelEvent(this));
    }


    // TableModel

    public String getColumnName(int column)
    {
	String name = null;

	switch (column)
	{
	    case 0:
	    {
		name = "Attribute";
		break;
	    }
	    case 1:
	    {
		name = "Value";
		break;
	    }
	    default:
	    {
		name = "?";
		break;
	    }
	}

	return name;
    }

    public int getColumnCount()
    {
	// Fixed at two columns, matching the names given in getColumnName; any other index is named
	// "?".
	return 2;
    }

    public int getRowCount()
    {
	return m_propInfo.size();
    }

    public Object getValueAt(int row, int column)
    {
	String value = null;

	if (column == 0)
	{
	    value = ((MBeanAttributeInfo)m_propInfo.get(row)).getName();
	}
	else if (column == 1)
	{
	    // A row with no cached value, or a value objectToString cannot render, shows null in the
	    // cell.
	    if (row < m_propVals.size())
	    {
		try
		{
		    Object obj = m_propVals.get(row);
		    value = MBeanBrowserUtils.objectToString(obj);
		}
		catch (Throwable t)
		{
		    value = null;
		    t.printStackTrace();
		}
	    }
	}

	return value;
    }

    // Implements the attribute setting on the MBean
    public void setValueAt(Object obj, int row, int column)
    {
	// Only the value column is written; column 0 is never editable.
	if (column == 1) // value
	{
	    try
	    {
		MBeanAttributeInfo ai= (MBeanAttributeInfo)m_propInfo.get(row);
		String type = ai.getType();
		Object convertedValue = MBeanBrowserUtils.objectFromString(type,obj);
		  
		// The write goes to the server under the attribute's name. If it throws, control jumps to
		// the catch before the cache update, so the old value stays displayed.
		m_main.getMBeanServer().setAttribute(m_objectName,new Attribute(ai.getName(),MBeanBrowserUtils.objectFromString(ai.getType(),convertedValue)));
		// update cache
		if (m_propVals.size() > row)
		{
		    // The cache takes the converted value without re-reading it from the server.
		    m_propVals.set(row,convertedValue);
		}
	    }
	    catch (final Throwable t)
	    {
		Throwable rootCause = null;
		if (t instanceof MBeanException)
		{
		    rootCause = ((MBeanException)t).getTargetException();
		}
		else if (t instanceof InvocationTargetException)
		{
		    rootCause = ((InvocationTargetException)t).getTargetException();
		}
		else if (t instanceof WrapperRuntimeException)
		{
		    rootCause = ((WrapperRuntimeException)t).getRootCause();
		}
		else if (t instanceof PrivilegedActionException)
		{
		    rootCause = ((PrivilegedActionException)t).getException();
		    if (rootCause instanceof MBeanException)
		    {
				rootCause = ((MBeanException)rootCause).getTargetException();
		    }
		    if (rootCause instanceof InvocationTargetException)
		    {
				rootCause = ((InvocationTargetException)rootCause).getTargetException();
		    }
		    if (rootCause instanceof WrapperRuntimeException)
		    {
				rootCause = ((WrapperRuntimeException)rootCause).getRootCause();
		    }
		}
		if (rootCause == null)
		{
		    rootCause = t;
		}
		if (rootCause instanceof AbortedException)
		{
			JOptionPane.showMessageDialog(m_main,ResourceManager.getString(CLASS,"ABORT_MESSAGE","Aborted"),ResourceManager.getString(CLASS,"ABORT_TITLE","Operation Aborted"),JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			rootCause.printStackTrace();
		    JOptionPane.showMessageDialog(m_main,ResourceManager.formatString(CLASS,"ERROR_MESSAGE",rootCause),ResourceManager.getString(CLASS,"ERROR_TITLE"),JOptionPane.ERROR_MESSAGE);
		}
	    }
	}
    }

    // only values of writable attributes are editable
    public boolean isCellEditable(int row, int column)
    {
	boolean isEditable = false;
	// m_attributes is null before the first successful refresh and after a failed one, so no cell
	// is editable then.
	if (m_attributes != null)
	{
	    switch (column)
	    {
		case 0:
		{
		    isEditable = false;
		    break;
		}
		case 1:
		{
		    // A value cell is editable exactly when the attribute info for that row reports it as
		    // writable.
		    isEditable = m_attributes[row].isWritable();
		    break;
		}
		default:
		{
		    isEditable = false;
		}
	    }
	}
	return isEditable;
    }

    // 
    // utility
    //
    private static boolean isEqual(ObjectName o, ObjectName t)
    {
	boolean equals = false;
	// == catches the case of two nulls and the case of the same instance.
	if (o == t) // catches both nulls and identity
	{
	    equals = true; 
	}
	else if (o != null && t != null) // not both generally
	{
	    equals = o.equals(t);
	}
	return equals;
    }

    // orders attribute info by name
    private class AttributeComparator implements Comparator
    {
	public int compare(Object o, Object t)
	{
	    MBeanFeatureInfo oi = (MBeanAttributeInfo)o;
	    MBeanFeatureInfo ti = (MBeanAttributeInfo)t;
	    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
	    return oi.getName().compareTo(ti.getName());
	}
    }
}
