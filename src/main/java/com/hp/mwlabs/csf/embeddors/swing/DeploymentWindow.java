/*
 * A split pane with the deployment targets on the left and a filesystem tree on the right, each in
 * a scroll pane under a bevelled header label. initialize builds these components and must run
 * first; setMBeanServer then fills the target list. The divider is placed at one quarter of the
 * width on the first layout. Tree selections publish the selected node's text as a client property
 * named "$TITLE$".
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.swing.FilesystemTree;
import com.hp.mw.common.swing.SwingResourceManager;

import javax.management.MBeanServer;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class DeploymentWindow extends JSplitPane implements TreeSelectionListener
	{
	public static final String CLASS=DeploymentWindow.class.getName();
	private DeploymentTargets m_targets;
	private FilesystemTree m_filesystemTree;
	/**
	 * Set by initialize and cleared by the first doLayout, so the divider is placed only once.
	 */
	private boolean m_placeDivider;

	public void initialize( String baseName )
		{
		m_targets=new DeploymentTargets( baseName );
		JScrollPane targetsScroll=new JScrollPane( m_targets );
		JComponent header=SwingResourceManager.createLabel( CLASS, "targets" );
		header.setBorder( BorderFactory.createRaisedBevelBorder() );
		targetsScroll.setColumnHeaderView( header );
		setLeftComponent( targetsScroll );

		m_filesystemTree=new FilesystemTree();
		JScrollPane filesystemScroll=new JScrollPane( m_filesystemTree );
		header=SwingResourceManager.createLabel( CLASS, "filesystem" );
		header.setBorder( BorderFactory.createRaisedBevelBorder() );
		filesystemScroll.setColumnHeaderView( header );
		setRightComponent( filesystemScroll );
		
		m_filesystemTree.addTreeSelectionListener( this );
		
		m_placeDivider=true;
		}

	public void doLayout()
		{
		if ( m_placeDivider )
			{
			m_placeDivider=false;
			// This is done during layout because the proportional form is computed from the pane's
			// current size. Clearing the flag first keeps later layouts from moving a divider the
			// user has dragged.
			setDividerLocation( 0.25 );
			}
		super.doLayout();
		}

	public void setMBeanServer( MBeanServer server )
		{
		// Each call rebuilds the target list from the new server.
		m_targets.setMBeanServer( server );
		m_targets.refresh();
		}

	public void valueChanged( TreeSelectionEvent event )
		{
		TreePath path=event.getPath();
		String title=null;
		if ( path!=null )
			title="["+path.getLastPathComponent()+"]";
		// A node whose text is docs gives "[docs]"; with no path, the property is set to null.
		putClientProperty( "$TITLE$", title );
		}
	}
