/*
 * Collects a host, a port and a timeout and validates them before handing them to the caller.
 * Callers seed the panel through the setters, which store each value and also write it into the
 * matching text field. Every edit to any of the three fields runs handleDocumentUpdate, which
 * keeps the accept button enabled only while all three are non-blank. Accept runs AcceptAction,
 * which checks host, then port, then timeout, stores each valid value, sets the accepted flag and
 * disposes the enclosing window; cancel only disposes it. After the window closes, getAccepted
 * tells the caller whether the getters hold input that passed every check.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.swing.SwingResourceManager;
import com.hp.mw.common.util.ResourceManager;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.InetAddress;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PreferencesPanel extends JPanel
    implements DocumentListener
{
    /**
     * Key prefix passed to SwingResourceManager and ResourceManager for every label, field,
     * button, message and dialog title text shown here.
     */
    public static final String CLASS = PreferencesPanel.class.getName();

    // the values from the GUI
    private boolean m_accepted = false;
    /**
     * Holds the value last given to setHost or accepted by AcceptAction; typing in the field does
     * not change it until accept validates the text.
     */
    private String m_host;
    private int m_port;
    private int m_timeout;

    // the GUI components
    private JTextField m_hostField;
    private JTextField m_portField;
    private JTextField m_timeoutField;
    private AbstractButton m_acceptButton;
    private AbstractButton m_cancelButton;

    public PreferencesPanel()
    {
	// The GridBagLayout must be installed before initialize runs, because every add call below
	// passes GridBagConstraints.
	super(new GridBagLayout());
        initialize();
    }

    protected void initialize()
    {
	// header
	JLabel headerLabel = com.hp.mw.common.swing.SwingResourceManager.createLabel(CLASS,"header");
	// Only the header and the button row have a vertical weight (50 each), so extra height is
	// split evenly above and below the field rows.
	GridBagConstraints headerLabelConstraints = new GridBagConstraints();
	headerLabelConstraints.anchor = GridBagConstraints.EAST;
	headerLabelConstraints.gridx = 0;
	headerLabelConstraints.gridy = 0;
	headerLabelConstraints.gridwidth = 3;
	headerLabelConstraints.weightx = 100.0;
	headerLabelConstraints.weighty = 50.0;
	headerLabelConstraints.fill = GridBagConstraints.BOTH;
	headerLabelConstraints.insets = new Insets(4,4,4,4);
	add(headerLabel,headerLabelConstraints);
	// </label>
	
	// host
	JLabel hostLabel = com.hp.mw.common.swing.SwingResourceManager.createLabel(CLASS,"host");
	// Each row puts a right-aligned label in column 0 and a horizontally stretched field in column
	// 1; only the fields get horizontal weight.
	GridBagConstraints hostLabelConstraints = new GridBagConstraints();
	hostLabelConstraints.anchor = GridBagConstraints.EAST;
	hostLabelConstraints.gridx = 0;
	hostLabelConstraints.gridy = 1;
	hostLabelConstraints.insets = new Insets(4,4,4,4);
	add(hostLabel,hostLabelConstraints);
	// </label>

	// <textfield>
	// host
	m_hostField = com.hp.mw.common.swing.SwingResourceManager.createTextField(CLASS,"host");
	// Every insert or removal in this document re-runs handleDocumentUpdate; the port and timeout
	// fields are registered the same way.
	m_hostField.getDocument().addDocumentListener(this);
	GridBagConstraints hostFieldConstraints = new GridBagConstraints();
	hostFieldConstraints.anchor = GridBagConstraints.WEST;
	hostFieldConstraints.gridx = 1;
	hostFieldConstraints.gridy = 1;
	hostFieldConstraints.weightx = 100.0;
	hostFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	hostFieldConstraints.insets = new Insets(4,4,4,4);
	add(m_hostField,hostFieldConstraints);
	// </textfield>

	// port
	JLabel portLabel = com.hp.mw.common.swing.SwingResourceManager.createLabel(CLASS,"port");
	GridBagConstraints portLabelConstraints = new GridBagConstraints();
	portLabelConstraints.anchor = GridBagConstraints.EAST;
	portLabelConstraints.gridx = 0;
	portLabelConstraints.gridy = 2;
	portLabelConstraints.insets = new Insets(4,4,4,4);
	add(portLabel,portLabelConstraints);
	// </label>

	// <textfield>
	// port
	m_portField = com.hp.mw.common.swing.SwingResourceManager.createTextField(CLASS,"port");
	m_portField.getDocument().addDocumentListener(this);
	GridBagConstraints portFieldConstraints = new GridBagConstraints();
	portFieldConstraints.anchor = GridBagConstraints.WEST;
	portFieldConstraints.gridx = 1;
	portFieldConstraints.gridy = 2;
	portFieldConstraints.weightx = 100.0;
	portFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	portFieldConstraints.insets = new Insets(4,4,4,4);
	add(m_portField,portFieldConstraints);
	// </textfield>

	// timeout
	final JLabel timeoutLabel = com.hp.mw.common.swing.SwingResourceManager.createLabel(CLASS,"timeout");
	GridBagConstraints timeoutLabelConstraints = new GridBagConstraints();
	timeoutLabelConstraints.anchor = GridBagConstraints.EAST;
	timeoutLabelConstraints.gridx = 0;
	timeoutLabelConstraints.gridy = 3;
	timeoutLabelConstraints.insets = new Insets(4,4,4,4);
	add(timeoutLabel,timeoutLabelConstraints);
	// </label>
	
	// <textfield>
	// timeout
	m_timeoutField = com.hp.mw.common.swing.SwingResourceManager.createTextField(CLASS,"timeout");
	m_timeoutField.getDocument().addDocumentListener(this);
	GridBagConstraints timeoutFieldConstraints = new GridBagConstraints();
	timeoutFieldConstraints.anchor = GridBagConstraints.WEST;
	timeoutFieldConstraints.gridx = 1;
	timeoutFieldConstraints.gridy = 3;
	timeoutFieldConstraints.weightx = 100.0;
	timeoutFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	timeoutFieldConstraints.insets = new Insets(4,4,4,4);
	add(m_timeoutField,timeoutFieldConstraints);
	// </textfield>
	
	//
	// container
	final Container buttonContainer = new JPanel(new FlowLayout());
	
	// <button>
	m_acceptButton = com.hp.mw.common.swing.SwingResourceManager.createButton(CLASS,"accept",new AcceptAction(this));
	// Accept stays disabled until a document event finds all three fields non-blank.
	m_acceptButton.setEnabled(false);
	buttonContainer.add(m_acceptButton);
	// </button>

	// <button>
	m_cancelButton = com.hp.mw.common.swing.SwingResourceManager.createButton(CLASS,"cancel",new CancelAction(this));
	buttonContainer.add(m_cancelButton);
	// </button>

	// container
	GridBagConstraints buttonContainerConstraints = new GridBagConstraints();
	buttonContainerConstraints.anchor = GridBagConstraints.EAST;
	buttonContainerConstraints.gridx = 0;
	buttonContainerConstraints.gridy = 4;
	buttonContainerConstraints.gridwidth = 3;
	buttonContainerConstraints.weightx = 100.0;
	buttonContainerConstraints.weighty = 50.0;
	buttonContainerConstraints.fill = GridBagConstraints.BOTH;
	buttonContainerConstraints.insets = new Insets(4,4,4,4);
	// The button row sits at grid row 4 and spans the same three columns as the header.
	add(buttonContainer,buttonContainerConstraints);
    }

    public void setHost(String host)
    {
	m_host = host;
	// setText replaces the field's text and fires document events, so seeding all three values
	// through the setters enables accept without any typing.
	m_hostField.setText(m_host);
    }
    public String getHost()
    {
	return m_host;
    }

    public void setPort(int port)
    {
	m_port = port;
	// The number is shown in decimal, for example 8080 becomes "8080", and it is parsed back only
	// when accept is pressed.
	m_portField.setText(Integer.toString(m_port));
    }
    public int getPort()
    {
	return m_port;
    }

    public void setTimeout(int timeout)
    {
	m_timeout = timeout;
	m_timeoutField.setText(Integer.toString(m_timeout));
    }
    public int getTimeout()
    {
	return m_timeout;
    }
    
    /**
     * True only after AcceptAction has passed all three checks; cancelling or disposing the window
     * in any other way leaves it unchanged.
     */
    public boolean getAccepted()
    {
	return m_accepted;
    }

    // DocumentListener
    public void changedUpdate(DocumentEvent e)
    {
	handleDocumentUpdate(e);
    }
    // DocumentListener
    public void removeUpdate(DocumentEvent e)
    {
	handleDocumentUpdate(e);
    }
    // DocumentListener
    public void insertUpdate(DocumentEvent e)
    {
	handleDocumentUpdate(e);
    }

    // enables the accept button only when all fields are filled in
    protected void handleDocumentUpdate(DocumentEvent e)
    {
	// The checks are ANDed and only test for blank text. For example, host "localhost", port "  ",
	// timeout "30" gives false because the port trims to empty. Non-numeric text counts as filled
	// and is rejected later by AcceptAction.
	boolean good = true;
	// things to be fine we need
	// 1. host != ""
	good = good & (m_hostField.getText().trim().length() > 0);
	// 2. port != ""
	good = good & (m_portField.getText().trim().length() > 0);
	// 3. timeout != ""
	good = good & (m_timeoutField.getText().trim().length() > 0);
	// setEnabled is called only when the state actually changes.
	if (m_acceptButton.isEnabled() != good)
	{
	    m_acceptButton.setEnabled(good);
	}
    }

    private static class CancelAction extends AbstractAction
    {
	private final PreferencesPanel owner;

	public CancelAction(PreferencesPanel owner)
	{
	    super("cancel");
	    this.owner = owner;
	}

	/**
	 * Closes the enclosing window and leaves the stored values and the accepted flag as they were.
	 * The panel must be inside a Window at this point, because its top-level ancestor is cast to
	 * Window.
	 */
	public void actionPerformed(ActionEvent e)
	{
	    // get the Window containing the preferences panel
	    final Window window = (Window)owner.getTopLevelAncestor();
	    // destroy the window
	    window.dispose();
	}
    }

    private static class AcceptAction extends AbstractAction
    {
	private final PreferencesPanel owner;

	public AcceptAction(PreferencesPanel owner)
	{
	    super("accept");
	    this.owner = owner;
	}

	public void actionPerformed(ActionEvent e)
	{
	    // The trimmed host must resolve through InetAddress.getByName. Any failure shows an error
	    // and returns, which keeps the window open for correction.
	    final String hostString = owner.m_hostField.getText().trim();

	    try
	    {
		// check for DNS
		InetAddress.getByName(hostString);
		owner.m_host = hostString;
	    }
	    catch (final Throwable t)
	    {
		JOptionPane.showMessageDialog(owner, ResourceManager.formatString(CLASS,"INVALID_HOST_MESSAGE",hostString), ResourceManager.getString(CLASS,"INVALID_HOST_TITLE"), JOptionPane.ERROR_MESSAGE);
		// Returning here leaves m_accepted false. A host or port stored before a later check fails
		// stays stored, so the getters may already differ from the seeded values.
		return;
	    }

	    // port must be a number greater than zero
	    final String portString = owner.m_portField.getText().trim();
	    try
	    {
		// The text is trimmed before parsing, so " 8080 " gives 8080. "0" or "-1" throws
		// IllegalArgumentException and "abc" throws NumberFormatException; the catch below handles
		// both the same way.
		final int port = Integer.parseInt(portString);
		if (port <= 0)
		{
		    throw new IllegalArgumentException("Must be greater than 0.");
		}
		owner.m_port = port;
	    }
	    catch (final Throwable t)
	    {
		JOptionPane.showMessageDialog(owner, ResourceManager.formatString(CLASS,"INVALID_PORT_MESSAGE",portString), ResourceManager.getString(CLASS,"INVALID_PORT_TITLE"),JOptionPane.ERROR_MESSAGE);
		return;
	    }

	    // timeout must be a number between 1 and 60 inclusive
	    final String timeoutString = owner.m_timeoutField.getText().trim();
	    try
	    {
		final int timeout = Integer.parseInt(timeoutString);
		// The range is 1 to 60 inclusive: "60" passes, while "0" and "61" reach the error dialog.
		if (timeout <= 0 || timeout > 60)
		{
		    throw new IllegalArgumentException("Must be between 1 and 60 inclusive.");
		}
		owner.m_timeout = timeout;
	    }
	    catch (final Throwable t)
	    {
		JOptionPane.showMessageDialog(owner, ResourceManager.formatString(CLASS,"INVALID_TIMEOUT_MESSAGE",timeoutString), ResourceManager.getString(CLASS,"INVALID_TIMEOUT_TITLE"),JOptionPane.ERROR_MESSAGE);
		return;
	    }

	    // the values may now be read through getHost(), getPort(), and getTimeout()
	    owner.m_accepted = true;

	    // get the Window containing the preferences panel
	    final Window window = (Window)owner.getTopLevelAncestor();
	    // destroy the window
	    window.dispose();
	    
	}
    }
}
