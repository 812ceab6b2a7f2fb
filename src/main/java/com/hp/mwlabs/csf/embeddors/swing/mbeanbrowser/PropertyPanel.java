/*
 * Shows the attributes of one selected MBean in a table above Apply and Refresh buttons. The
 * table's model is a PropertyTableModel built from the MainPanel. setMBean passes the selection to
 * that model, and Refresh asks the model to reload. Apply and losing focus only end a cell edit in
 * progress, which makes the JTable pass the edited value to the model's setValueAt.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.util.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.management.ObjectName;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The Property view tab panel.
 */
public class PropertyPanel extends JPanel implements ActionListener, FocusListener
{
    public static final String CLASS = PropertyPanel.class.getName();

    /** mbean browser parent application. */
    private MainPanel m_browser = null;
    /** property table. */
    private JTable m_table = null;
    /** apply button. */
    private JButton m_apply = null;
    /** refresh button. */
    private JButton m_refresh = null;

    /** selected MBean, may be null. */
    private ObjectName m_mbeanName = null;

    public PropertyPanel(MainPanel browser)
    {
	super(new GridBagLayout());

	// Sets a minimum size of 200 by 300 pixels.
	setMinimumSize(new Dimension(200, 300));

	m_browser = browser;

	GridBagConstraints con = new GridBagConstraints();
	m_table = new JTable();
	m_table.setModel(new PropertyTableModel(browser));

	con.fill = GridBagConstraints.BOTH;
	con.gridx = 0;
	con.gridy = 0;
	con.gridwidth = 2;
	con.gridheight = 1;
	con.weightx = 1.0;
	con.weighty = 1.0;
	// The table occupies row 0 across both columns and takes all extra space through weights of
	// 1.0.
	add(new JScrollPane(m_table), con);

	m_apply = new JButton(ResourceManager.getString(CLASS,"BUTTON_APPLY"));
	m_apply.addActionListener(this);

	con.fill = GridBagConstraints.HORIZONTAL;
	con.gridx = 0;
	con.gridy = 1;
	con.gridwidth = 1;
	con.gridheight = 1;
	// The two buttons split row 1 evenly with weightx 0.5 each, and weighty 0 keeps them at their
	// preferred height.
	con.weightx = 0.5;
	con.weighty = 0.0;
	add(m_apply, con);

	m_refresh = new JButton(ResourceManager.getString(CLASS,"BUTTON_REFRESH"));
	m_refresh.addActionListener(this);

	con.fill = GridBagConstraints.HORIZONTAL;
	con.gridx = 1;
	con.gridy = 1;
	con.gridwidth = 1;
	con.gridheight = 1;
	con.weightx = 0.5;
	con.weighty = 0.0;
	add(m_refresh, con);
    }

    /** Sets current selected MBean whose attributes to be shown. */
    public void setMBean(ObjectName mbeanName)
    {
	((PropertyTableModel)m_table.getModel()).setMBeanName(mbeanName);
	return;
    }

    /**
     * Handles ActionEvent on the buttons.
     * Refresh reloads the mbean attributes; apply stops any current editing.
     */
    public void actionPerformed(ActionEvent evt)
    {
	// Any source other than refresh is treated as apply.
	if (evt.getSource() == m_refresh)
	{
	    ((PropertyTableModel)m_table.getModel()).refresh();
	}
	else
	{
	    if (m_table.isEditing())
	    {
		CellEditor editor = m_table.getCellEditor();
		if (editor != null)
		{
		    // Stopping the editor commits the typed value through the model's setValueAt, which
		    // writes it to the MBean.
		    editor.stopCellEditing();
		}
	    }
	}
    }

    /** Handles FocusEvent gained. */
    public void focusGained(FocusEvent evt) {}

    /** Handles FocusEvent lost.  Stops any current editing. */
    public void focusLost(FocusEvent evt) {
	boolean success = true;
	CellEditor editor = null;
	// The editor is fetched only while the table is editing; otherwise it stays null and nothing
	// happens.
	if (m_table.isEditing())
	{
	    editor = m_table.getCellEditor();
	}
	if (editor != null)
	{
	    if (success)
	    {
		editor.stopCellEditing();
	    }
	    else
	    {
		editor.cancelCellEditing();
	    }
	}
    }

    // JComponent

    /** Handles visibility changes. */
    public void setVisible(boolean visible){
	super.setVisible(visible);
    }
}
