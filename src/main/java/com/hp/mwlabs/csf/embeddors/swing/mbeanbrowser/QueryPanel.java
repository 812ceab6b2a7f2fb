/*
 * Shows the MBean names matched by a typed ObjectName pattern and keeps the list selection in step
 * with the MainPanel, which supplies the MBeanServer. Pressing Enter in the field or the button
 * runs requery, which fills the model with sorted names and hands the earlier selection back to
 * the browser; user selections go to the browser through valueChanged. Files dragged onto a row
 * are checked by processDragEvent and isTarget, and a drop runs processDropEvent, which asks for
 * confirmation per file, then calls supportsMimeType and deploy on the MBean under the cursor.
 * Every server call first fetches the server from the browser, and a null server empties the list
 * or makes the checks answer false.
 */
package com.hp.mwlabs.csf.embeddors.swing.mbeanbrowser;

import com.hp.mw.common.util.MimeTypeUtils;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.common.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is its own listener for the text field, the button, list selection and drag and drop,
 * so each of those events lands in the methods below.
 */
public class QueryPanel extends JPanel implements ListSelectionListener, ActionListener, DropTargetListener {

	// Class name
	public static final String		CLASS				= QueryPanel.class.getName();

	// Parent
	private MainPanel				m_browser			= null;

	// Children
	private JList					m_list				= null;
	/**
	 * Holds ObjectName elements; getMBean and the drag and drop code cast them back to ObjectName.
	 */
	private DefaultListModel 		m_model				= null;
	private JTextField				m_query				= null;
	private JButton					m_requery			= null;
	
	// State
	private ObjectName				m_mbeanName			= null;
	
	// Artifacts
	private DropTarget				m_dropTarget;
	
	
	
	/**
	 * The default pattern "*:*" matches every registered MBean, but nothing is listed until
	 * requery runs.
	 */
	public QueryPanel(MainPanel browser) {
		super(new BorderLayout());
		
		setPreferredSize(new Dimension(450, 300));
		
		m_browser = browser;

		m_query = new JTextField("*:*");
		m_query.addActionListener(this);
		add(m_query, BorderLayout.NORTH);
		
		m_model = new DefaultListModel();
		
		m_list = new JList();
		m_list.addListSelectionListener(this);
		m_list.setModel(m_model);
		add(new JScrollPane(m_list), BorderLayout.CENTER);
		
		m_requery = new JButton(ResourceManager.getString(CLASS, "BUTTON_REQUERY"));
		m_requery.addActionListener(this);
		add(m_requery, BorderLayout.SOUTH);
		
		// The drop target covers only the list, so drops on the text field or button are not
		// received.
		m_dropTarget = new DropTarget(m_list, this);
	}
	
	/**
	 * A name missing from the model gives indexOf -1, which clears the selection just as a null
	 * name does; a changed selection fires valueChanged, which passes it on to the browser.
	 */
	public void setMBean(ObjectName name) {
		if (name == null) {
			m_list.setSelectedIndex(-1);
		}
		else {
			int index = m_model.indexOf(name);
			m_list.setSelectedIndex(index);
		}
		
		m_mbeanName = name;
	}
	
	/**
	 * Reads the live list selection rather than the stored name, and returns null when no row is
	 * selected.
	 */
	public ObjectName getMBean() {
		ObjectName name = null;
		int index = m_list.getSelectedIndex();
		if (index >= 0) {
			name = (ObjectName)m_model.getElementAt(index);
		}
		return name;
	}

	/**
	 * The selection is read before the model is cleared, because clearing drops it. An invalid
	 * pattern throws in the ObjectName constructor before clear, so the old list stays and the
	 * message is shown in a dialog.
	 */
	public void requery() {
		try {
			MBeanServer server = m_browser.getMBeanServer();
			if (server != null) {
				ObjectName selected = getMBean();
				
				String query = m_query.getText();
				Set names = server.queryNames(new ObjectName(query), null);
				
				m_model.clear();
				
				// Sorting uses the string form of each name, so "a:type=Y" is listed before
				// "b:type=X" whatever order queryNames returns.
				TreeSet all = new TreeSet(new ToStringComparator());
				if (names != null) all.addAll(names);
				
				for (Iterator i=all.iterator(); i.hasNext(); ) {
					m_model.addElement(i.next());
				}
				
				m_browser.setMBean(selected);
			}
			else {
				m_model.clear();
			}
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	
	
    // ActionListener interface ---------------------------------------------

    public void actionPerformed(ActionEvent ev) {
    	requery();
    }
    
    
    
    // ListSelectionListener interface --------------------------------------
    
    public void valueChanged(ListSelectionEvent ev) {
    	// Intermediate events from a mouse drag across rows are skipped, so the browser is told
    	// only the final selection.
    	if (!ev.getValueIsAdjusting()) {
    		m_browser.setMBean(getMBean());
    	}
    }
	
    
    
    // DropTargetListener interface -----------------------------------------
    
    public void dragOver(DropTargetDragEvent dtde) {
    	processDragEvent(dtde);
    }
    
    public void dropActionChanged(DropTargetDragEvent dtde) {
    	dtde.acceptDrag(dtde.getDropAction());
    }
    
    public void dragEnter(DropTargetDragEvent dtde) {
    	processDragEvent(dtde);
    }
    
    public void drop(DropTargetDropEvent dtde) {
    	processDropEvent(dtde);
    }
    
    public void dragExit(DropTargetEvent dte) {
    }
    
    
    
    // Protected methods ----------------------------------------------------
    
    protected void processDragEvent(DropTargetDragEvent dtde) {
    	// Three checks run in order: a file list flavor, a row under the cursor, and an MBean on
    	// that row that offers a suitable deploy operation; any failure rejects the drag.
    	boolean accept = false;
    	
    	// First, test the set of available data flavors to see if it includes one which 
    	// this component supports
    	DataFlavor[] flavors = dtde.getCurrentDataFlavors();
    	for (int i=0; i<flavors.length && !accept; i++) {
    		accept = flavors[i].isMimeTypeEqual("application/x-java-file-list");
    	}
    	
    	// Second, find the nearest drop target
    	if (accept) {
        	Point location = dtde.getLocation();
    		// locationToIndex returns the nearest row, so a point below the last row maps to the
    		// last MBean; it gives -1 only when the list is empty.
    		int index = m_list.locationToIndex(location);
    		accept = index >= 0;
    		
    		// Finally, check whether the designated drop target is a valid drop target
    		if (accept) {
    			ObjectName name = (ObjectName)m_model.getElementAt(index);
    			// Runs on every dragEnter and dragOver, so each cursor move may query the server's
    			// MBeanInfo.
    			accept = isTarget(name);
    		}
    	}
    	
    	// If one of the flavors is supported and there is a target under the cursor, 
    	// accept the drag, reject otherwise
        if (accept) {
            dtde.acceptDrag(dtde.getDropAction());
        } else {
            dtde.rejectDrag();
        }
    }
    
    /**
     * Unlike the drag checks, this only needs the file list flavor and a row; it does not call
     * isTarget, so the deploy operation is checked later in deploy.
     */
    protected void processDropEvent(DropTargetDropEvent dtde) {
    	boolean accept = false;
    	ObjectName target = null;
    	DataFlavor flavor = null;
    	
    	// First, test the set of available data flavors to see if it includes one which 
    	// this component supports
    	DataFlavor[] flavors = dtde.getCurrentDataFlavors();
    	for (int i=0; i<flavors.length && flavor==null; i++) {
    		if (flavors[i].isMimeTypeEqual("application/x-java-file-list")) {
				flavor = flavors[i];
    		}
    	}
    	
    	// Second, find the nearest drop target
    	if (flavor != null) {
        	Point location = dtde.getLocation();
    		int index = m_list.locationToIndex(location);
    		if (index >= 0) {
    			target = (ObjectName)m_model.getElementAt(index);
    			accept = true;
    		}
    	}
    	
    	// If one of the flavors is supported and there is a target under the cursor, import the file(s)
        if (accept) {
        	// (1) accept the drop
        	dtde.acceptDrop(DnDConstants.ACTION_COPY);
            
        	// (2) get the transferable
        	Transferable transferable = dtde.getTransferable();
            
        	// (3) display each file deploy confirmation dialog
        	List files = null;
        	try {
        		// The file list flavor supplies a List of File objects; if reading it fails, files
        		// stays null and the catch block completes the drop as failed.
        		files = (List)transferable.getTransferData(flavor);
        		
        		// (4) tell the drop is complete 
            	dtde.dropComplete(true);

            	// (5) check if empty, if yes, issue warning
            	if (files.size() > 0) {
            		// Starts at OK so the loop runs at least once. YES and OK share the same
            		// value, so "Yes" deploys, "No" skips just this file, and "Cancel" stops
            		// before the remaining files.
            		int choice = JOptionPane.OK_OPTION;
            		for (int i=0; i<files.size() && choice!=JOptionPane.CANCEL_OPTION; i++) {
	            		File file = (File)files.get(i);

	            		String mimeType;
	            		// Directories get a fixed type instead of a guess from MimeTypeUtils.
	            		if (file.isDirectory()) {
	            			mimeType = "application/x-java-directory";
	            		}
	            		else {
		        			mimeType = MimeTypeUtils.guessMimeType(file);
	            		}
	            		
	            		choice = JOptionPane.showConfirmDialog(
	            			this.getParent(), 
	            			ResourceManager.formatString(CLASS, "MSG_DEPLOY_CONFIRMATION", file, mimeType, target),
	            			ResourceManager.getString(CLASS, "TITLE_DEPLOY_CONFIRMATION"),
	            			JOptionPane.YES_NO_CANCEL_OPTION,
	            			JOptionPane.QUESTION_MESSAGE
	            		);
	            		
	            		if (choice == JOptionPane.OK_OPTION) {
	            			// A target that does not list this type gets an information dialog and
	            			// no deploy call.
	            			if (supportsMimeType(target, mimeType)) {
	            				try {
	            					// A file whose URL cannot be formed is skipped without a
	            					// message.
	            					URL url = file.toURL();
	            					deploy(target, url, mimeType);
	            				}
	            				catch (MalformedURLException e) {
	            					// ignore
	            				}
	            			}
	            			else {
	                    		JOptionPane.showMessageDialog(
	                    			this.getParent(), 
	                    			ResourceManager.formatString(CLASS, "MSG_UNSUPPORTED_MIMETYPE", mimeType, target),
	                    			ResourceManager.getString(CLASS, "TITLE_UNSUPPORTED_MIMETYPE"),
	                    			JOptionPane.INFORMATION_MESSAGE);
	            			}
	            		}
            		}
            	}
            	else {
            		JOptionPane.showMessageDialog(
	            			this.getParent(), 
	            			ResourceManager.getString(CLASS, "MSG_EMPTY_DROP"),
	            			ResourceManager.getString(CLASS, "TITLE_EMPTY_DROP"),
	            			JOptionPane.INFORMATION_MESSAGE);
            	}
        	}
        	catch (Exception e) {
        		// The drop is completed as failed when the files could not be read; a later error
        		// is shown as it is.
        		if (files == null) dtde.dropComplete(false);
        		// Before the files are read the text is the unavailable flavor message; afterwards
        		// it is the exception's own string.
        		JOptionPane.showMessageDialog(
	            			this.getParent(), 
	            			files == null ? ResourceManager.getString(CLASS, "MSG_UNAVAILABLE_FLAVOR") : String.valueOf(e),
	            			ResourceManager.getString(CLASS, "TITLE_UNAVAILABLE_FLAVOR"),
	            			JOptionPane.WARNING_MESSAGE);
        	}
        }
        else {
        	// Reject the drop
        	dtde.rejectDrop();
        	
        	// Warn the user about unsupported data flavor
    		JOptionPane.showMessageDialog(
    			this.getParent(), 
    			ResourceManager.getString(CLASS, "MSG_UNSUPPORTED_FLAVOR"),
    			ResourceManager.getString(CLASS, "TITLE_UNSUPORTED_FLAVOR"),
    			JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * True only when some operation is named "deploy" and takes exactly (String, String[][]);
     * "[[Ljava.lang.String;" is the JVM name of String[][]. A null server, missing info or any
     * exception gives false.
     */
    protected boolean isTarget(ObjectName name) {
    	boolean accept = false;

    	MBeanServer server = m_browser.getMBeanServer();
    	if (server != null) {
    		try {
	    		MBeanInfo info = server.getMBeanInfo(name);
	    		if (info != null) {
	        		MBeanOperationInfo[] ops = info.getOperations();
	        		for (int i=0; i<ops.length && !accept; i++) {
	        			if (ops[i].getName().equals("deploy")) {
		        			MBeanParameterInfo[] params = ops[i].getSignature();
		        			accept = params.length == 2 && params[0].getType().equals("java.lang.String") && params[1].getType().equals("[[Ljava.lang.String;");
	        			}
	        		}
	    		}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
		
		return accept;
	}

    /**
     * Looks for a no-argument getDeployableMimeTypes returning String[]. When found, the type must
     * equal one entry exactly: an MBean listing only "application/java-archive" refuses a
     * directory's "application/x-java-directory". An MBean without that operation is treated as
     * accepting any type; a null server or an exception gives false.
     */
    protected boolean supportsMimeType(ObjectName target, String mimeType) {
    	boolean supports = false;
    	
    	MBeanServer server = m_browser.getMBeanServer();
    	if (server != null) {
    		try {
        		// 1. Query target MBeanInfo
	    		MBeanInfo info = server.getMBeanInfo(target);
	    		if (info != null) {
	    			// 2. Query target deployment operations
	        		MBeanOperationInfo[] ops = info.getOperations();
	        		MBeanOperationInfo deployOp = null;
	        		for (int i=0; i<ops.length && deployOp == null; i++) {
	        			if (ops[i].getName().equals("getDeployableMimeTypes") 
	        				&& ops[i].getSignature().length == 0 
	        				&& ops[i].getReturnType().equals("[Ljava.lang.String;")) {
	        				deployOp = ops[i];
	        			}
	        		}
	        		
	        		// 3. Query supported mime types, test whether the requested mime type is supported by the target service
	        		if (deployOp != null) {
	        			// Called with empty argument and signature arrays to match the
	        			// zero-parameter operation found above.
	        			String[] mimeTypes = (String[])server.invoke(target, deployOp.getName(), new Object[0], new String[0]);
	        			if (mimeTypes != null) {
	        				for (int i=0; i<mimeTypes.length && !supports; i++) {
	        					supports = mimeType.equals(mimeTypes[i]);
	        				}
	        			}
	        		}
	        		else {
	        			supports = true;	// assume he does, since he doesn't advertise otherwise
	        		}
	    		}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return supports;
    }

    /**
     * Repeats the isTarget signature search, because a drop reaches here without that check.
     * Returns true only when the invoke call returns without throwing; the caller in
     * processDropEvent ignores the result.
     */
    protected boolean deploy(ObjectName target, URL file, String mimeType) {
    	boolean success = false;

    	MBeanServer server = m_browser.getMBeanServer();
    	if (server != null) {
    		try {
        		// 1. Query target MBeanInfo
	    		MBeanInfo info = server.getMBeanInfo(target);
	    		if (info != null) {
	    			// 2. Query target deployment operations
	        		MBeanOperationInfo[] ops = info.getOperations();
	        		MBeanOperationInfo deployOp = null;
	        		for (int i=0; i<ops.length && deployOp == null; i++) {
	        			if (ops[i].getName().equals("deploy")) {
		        			MBeanParameterInfo[] params = ops[i].getSignature();
		        			if (params.length == 2 && params[0].getType().equals("java.lang.String") && params[1].getType().equals("[[Ljava.lang.String;")) {
		        				deployOp = ops[i];
		        			}
	        			}
	        		}
	        		
	        		// 3. Deploy
	        		if (deployOp != null) {
	        			Object[] args = new Object[2];
	        			// The String parameter is passed as null; only the table argument carries
	        			// data.
	        			args[0] = null;
	        			// One row of {URL, type}, e.g. a dropped /tmp/a.jar becomes
	        			// {{"file:/tmp/a.jar", guessed type}}.
	        			args[1] = new String[][] {{ file.toString(), mimeType }};
	        			
	        			String[] signature = new String[2];
	        			signature[0] = "java.lang.String";
	        			signature[1] = "[[Ljava.lang.String;";

	        			try {
	        				server.invoke(target, deployOp.getName(), args, signature);
	        				success = true;
	        			}
	        			catch (Throwable e) {
	        				e.printStackTrace();
	        				JOptionPane.showMessageDialog(this, "Deployment failed with "+e.getClass(), "Failed deployment", JOptionPane.ERROR_MESSAGE);
	        			}
	        		}
	        		else {
	        			// An MBean without a matching deploy operation is reported with the same
	        			// unsupported type message used for a refused type.
	        			JOptionPane.showMessageDialog(this, ResourceManager.formatString(CLASS, "MSG_UNSUPPORTED_MIMETYPE", mimeType, target), ResourceManager.getString(CLASS, "TITLE_UNSUPPORTED_MIMETYPE"), JOptionPane.INFORMATION_MESSAGE);
	        		}
	    		}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    			JOptionPane.showMessageDialog(this, "Deployment failed with "+e.getClass(), "Failed deployment", JOptionPane.ERROR_MESSAGE);
    		}
    	}
    	
    	return success;
	}
}
