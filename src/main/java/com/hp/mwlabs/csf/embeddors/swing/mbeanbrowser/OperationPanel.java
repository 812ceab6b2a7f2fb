/*
 * Swing panel that lists an MBean's operations, shows the parameters of the selected one in a
 * table and invokes it. setMBean fills the list from the browser's MBean server. valueChanged
 * installs a ParameterTableModel and writes the signature into the result field. actionPerformed
 * converts the table's values and invokes the operation through the server and name held by that
 * model. clear resets the table, the result field and the button whenever no operation is chosen,
 * and showError unwraps a failure before showing it in a dialog.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.lang.WrapperRuntimeException;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.jmx.mbeanserver.swing.AbortedException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Comparator;

import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The Operations view tab panel: the selected MBean's operations sorted by name (overloads kept),
 * the parameters of the chosen one, an invoke button and the result of the last invocation.
 */
public class OperationPanel extends JPanel implements ListSelectionListener, ActionListener
{
    /**
     * Passed to ResourceManager together with each text key that this panel looks up.
     */
    public static final String CLASS = OperationPanel.class.getName();

    /** mbean browser parent application. */
    private MainPanel m_browser = null;
    /** operation list. */
    private JList m_list = null;
    /**
     * Backing model of m_list; it holds one OperationListElement per operation, in name order.
     */
    private DefaultListModel m_model = null;
    /** parameter table. */
    private JTable m_table = null;
    /** signature of the chosen operation, then the result of its invocation. */
    private JTextField m_result = null;
    /** invoke button. */
    private JButton m_invoke = null;

    /** selected MBean, may be null. */
    private ObjectName m_objectName = null;

    public OperationPanel(MainPanel browser)
    {
	super(new BorderLayout());

	setMinimumSize(new Dimension(200, 300));

	m_browser = browser;

	m_model = new DefaultListModel();
	m_list = new JList(m_model);
	// Single selection, because valueChanged builds the table for one selected value.
	m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	m_list.addListSelectionListener(this);

	m_table = new JTable();

	JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(m_list), new JScrollPane(m_table));
	// A weight of 0.5 shares any extra height equally between the operation list and the parameter
	// table.
	splitter.setResizeWeight(0.5);
	add(splitter, BorderLayout.CENTER);

	JPanel south = new JPanel(new BorderLayout());
	m_result = new JTextField();
	m_result.setEditable(false);
	south.add(m_result, BorderLayout.CENTER);

	m_invoke = new JButton(ResourceManager.getString(CLASS, "BUTTON_INVOKE"));
	m_invoke.addActionListener(this);
	south.add(m_invoke, BorderLayout.SOUTH);
	add(south, BorderLayout.SOUTH);

	// The panel starts with an empty table and a disabled invoke button until an operation is
	// selected.
	clear();
    }

    /**
     * Lists the operations of the MBean; null, or no server, leaves the panel empty. Selecting the
     * same MBean again keeps the list and the parameters typed so far.
     */
    public void setMBean(ObjectName name)
    {
	// The early return keeps the list and the typed values. A null name never matches here, so
	// passing null always empties the panel.
	if (name != null && name.equals(m_objectName))
	{
	    return;
	}
	m_objectName = name;
	// Both are emptied before the lookup, so a failing lookup leaves nothing of the previous MBean
	// on screen.
	m_model.clear();
	clear();

	MBeanServer server = m_browser.getMBeanServer();
	if (name != null && server != null)
	{
	    try
	    {
		// The wait cursor covers the server round trip, and the finally block restores it whether
		// or not the lookup fails.
		m_browser.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		MBeanOperationInfo[] ops = server.getMBeanInfo(name).getOperations();
		// The sort compares names only, so overloads stay as separate, adjacent entries. Sorting
		// objects with Arrays.sort is stable, so the overloads keep their order from getMBeanInfo.
		Arrays.sort(ops, new Comparator()
		{
		    public int compare(Object o, Object t)
		    {
			return ((MBeanOperationInfo)o).getName().compareTo(((MBeanOperationInfo)t).getName());
		    }
		});
		for (int i = 0; i < ops.length; i++)
		{
		    m_model.addElement(new OperationListElement(ops[i]));
		}
	    }
	    catch (Throwable t)
	    {
		// Forgetting the name lets a later setMBean with the same name retry the lookup instead of
		// taking the early return.
		m_objectName = null;
		showError(t);
	    }
	    finally
	    {
		m_browser.setCursor(Cursor.getDefaultCursor());
	    }
	}
    }

    // ListSelectionListener

    public void valueChanged(ListSelectionEvent evt)
    {
	// Events fired while the selection is still changing are skipped; the panel acts once, on the
	// final value.
	if (!evt.getValueIsAdjusting())
	{
	    OperationListElement element = (OperationListElement)m_list.getSelectedValue();
	    if (element == null)
	    {
		// No selection, as when the list has just been emptied, resets the table and disables
		// invoke.
		clear();
	    }
	    else
	    {
		MBeanOperationInfo op = element.getOperationInfo();
		// The model captures the server and MBean name current now, and actionPerformed invokes
		// through these rather than through m_objectName.
		m_table.setModel(new ParameterTableModel(m_browser.getMBeanServer(), m_objectName, op));
		// Builds the signature text: return type int, name add and parameter types int and int
		// give "int add(int, int)".
		StringBuffer signature = new StringBuffer(op.getReturnType()).append(' ').append(op.getName()).append('(');
		for (int i = 0; i < op.getSignature().length; i++)
		{
		    signature.append(i == 0 ? "" : ", ").append(op.getSignature()[i].getType());
		}
		m_result.setText(signature.append(')').toString());
		m_invoke.setEnabled(true);
	    }
	}
    }

    // ActionListener

    /**
     * Converts the typed values to the parameter types and invokes the chosen operation; the
     * result replaces the signature below the table.
     */
    public void actionPerformed(ActionEvent evt)
    {
	// A cell still being edited has not yet written its value to the model, so stopping the edit
	// commits it before the values are read.
	if (m_table.isEditing())
	{
	    m_table.getCellEditor().stopCellEditing();
	}
	// The cast relies on invoke being enabled only after valueChanged installed a
	// ParameterTableModel, because clear() installs a DefaultTableModel and disables the button.
	ParameterTableModel model = (ParameterTableModel)m_table.getModel();

	String[] signature = new String[model.params.length];
	Object[] args = new Object[model.params.length];
	for (int i = 0; i < args.length; i++)
	{
	    signature[i] = model.params[i].getType();
	    try
	    {
		// Converts the typed text into the declared parameter type. The first failed conversion
		// shows a dialog that names the parameter and returns without invoking.
		args[i] = MBeanBrowserUtils.objectFromString(signature[i], model.m_propVals.get(i));
	    }
	    catch (RuntimeException e)
	    {
		JOptionPane.showMessageDialog(m_browser, ResourceManager.formatString(CLASS, "CONVERSION_FAILED_MESSAGE", model.m_propNames.get(i), signature[i], e.getLocalizedMessage()), ResourceManager.getString(CLASS, "CONVERSION_FAILED_TITLE"), JOptionPane.ERROR_MESSAGE);
		return;
	    }
	}

	try
	{
	    m_browser.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    // The type names in signature let the server tell overloads with the same name apart.
	    Object result = model.m_server.invoke(model.m_objectName, model.m_opInfo.getName(), args, signature);
	    // A void operation gets a fixed message; any other result is shown as the text from
	    // MBeanBrowserUtils.objectToString.
	    m_result.setText("void".equals(model.m_opInfo.getReturnType())
		? ResourceManager.formatString(CLASS, "VOID_RESULT_MESSAGE", model.m_opInfo.getName())
		: ResourceManager.formatString(CLASS, "RESULT_MESSAGE", model.m_opInfo.getName(), MBeanBrowserUtils.objectToString(result)));
	}
	catch (Throwable t)
	{
	    showError(t);
	}
	finally
	{
	    m_browser.setCursor(Cursor.getDefaultCursor());
	}
    }

    /** Empties the parameter table and the result, and disables the invoke button. */
    private void clear()
    {
	m_table.setModel(new DefaultTableModel());
	m_result.setText("");
	m_invoke.setEnabled(false);
    }

    /** Shows a failure in a dialog as PropertyTableModel does: the cause inside a JMX, reflection or wrapper exception. */
    private void showError(Throwable t)
    {
	// Unwraps at most two levels: a PrivilegedActionException first, then one MBean, reflection or
	// wrapper exception.
	Throwable rootCause = t;
	if (rootCause instanceof PrivilegedActionException)
	{
	    rootCause = ((PrivilegedActionException)rootCause).getException();
	}
	if (rootCause instanceof MBeanException)
	{
	    rootCause = ((MBeanException)rootCause).getTargetException();
	}
	else if (rootCause instanceof InvocationTargetException)
	{
	    rootCause = ((InvocationTargetException)rootCause).getTargetException();
	}
	else if (rootCause instanceof WrapperRuntimeException)
	{
	    rootCause = ((WrapperRuntimeException)rootCause).getRootCause();
	}
	// A wrapper that has no cause falls back to the exception that was caught.
	if (rootCause == null)
	{
	    rootCause = t;
	}
	// An abort is shown as information, without a stack trace.
	if (rootCause instanceof AbortedException)
	{
	    JOptionPane.showMessageDialog(m_browser, ResourceManager.getString(CLASS, "ABORT_MESSAGE", "Aborted"), ResourceManager.getString(CLASS, "ABORT_TITLE", "Operation Aborted"), JOptionPane.INFORMATION_MESSAGE);
	}
	else
	{
	    rootCause.printStackTrace();
	    JOptionPane.showMessageDialog(m_browser, ResourceManager.formatString(CLASS, "ERROR_MESSAGE", rootCause), ResourceManager.getString(CLASS, "ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
	}
    }
}
