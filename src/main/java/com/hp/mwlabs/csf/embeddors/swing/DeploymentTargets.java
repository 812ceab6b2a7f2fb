/*
 * Shows deployment-target MBeans as a column of icons that files can be dropped on. refresh asks
 * the helper for every MBean name and keeps those that pass isTarget, sorted by their text. For
 * each one whose type has an icon configured, it adds the icon, a name label and spacers, and
 * registers this panel as the drop listener for that icon. Drags are accepted only when they carry
 * a file list. On a drop, the first file's MIME type is worked out and the user is asked to
 * confirm; the helper then checks that the target supports the type and deploys to the MBean
 * stored on that icon. setMBeanServer must be called before refresh, because refresh uses the
 * helper it creates.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.swing.SwingResourceManager;
import com.hp.mw.common.util.MimeTypeUtils;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.common.util.ToStringComparator;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeploymentTargets extends JPanel implements DropTargetListener
	{
	public static final String CLASS=DeploymentTargets.class.getName();
	/**
	 * Null until setMBeanServer is called.
	 */
	private DeploymentHelper m_helper;
	/**
	 * Resource base name used for icon names and the icon tooltip; dialog and error texts are
	 * looked up under CLASS instead.
	 */
	private String m_baseName;

	public DeploymentTargets( String baseName )
		{
		m_baseName=baseName;
		initialize();
		}

	protected void initialize()
		{
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		setBackground( Color.white );
		setOpaque( true );
		}

	public void setMBeanServer( MBeanServer server )
		{
		m_helper=new DeploymentHelper( server );
		}

	public void refresh()
		{
		// Clears the previous listing, so calling refresh again does not duplicate icons.
		if ( getComponentCount()>0 )
			removeAll();
		try
			{
			Iterator i=m_helper.queryNames().iterator();
			// The comparator orders names by their toString, so targets appear in alphabetical
			// order of their full object names.
			TreeSet targets=new TreeSet( new ToStringComparator() );
			while ( i.hasNext() )
				{
				ObjectName target=(ObjectName) i.next();
				// If an MBean is unregistered between the query and this check, isTarget throws,
				// and the whole listing is replaced by the error label.
				if ( m_helper.isTarget( target ) )
					targets.add( target );
				}
			Iterator j=targets.iterator();
			while ( j.hasNext() )
				{
				// This spacer is added before the icon check, so a target whose type has no icon
				// entry still leaves a blank line.
				JComponent spacer=new JLabel( " " );
				spacer.setAlignmentX( 0.5F );
				add( spacer );
				ObjectName target=(ObjectName) j.next();
				String type=target.getKeyProperty( "type" );
				// The key is "target." followed by the type property; for example, type=Deployer
				// gives "target.Deployer", and a name without a type property gives "target.null".
				String iconName=ResourceManager.getString( m_baseName, "target."+type );
				if ( iconName!=null )
					{
					ImageIcon targetIcon=SwingResourceManager.getIcon( m_baseName, iconName );
					JLabel icon=new JLabel( targetIcon );
					icon.setToolTipText( ResourceManager.getString( m_baseName, "label.target.tooltip" ) );
					// Stores the object name on the icon so that processDropEvent can tell which
					// target received the drop.
					icon.putClientProperty( "jmx.object.name", target );
					icon.setAlignmentX( 0.5F );
					add( icon );
					// The DropTarget attaches itself to the icon; this panel listens for every
					// icon and tells them apart through the drop context's component.
					new DropTarget( icon, this );
					JLabel label=new JLabel( target.getKeyProperty( "name" ) );
					label.setAlignmentX( 0.5F );
					add( label );
					spacer=new JLabel( " " );
					spacer.setAlignmentX( 0.5F );
					add( spacer );
					}
				}
			}
		catch ( Exception e )
			{
			// A list that cannot be read tells why in its place.
			add( new JLabel( ResourceManager.formatString( CLASS, "label.error.text", e ) ) );
			}
		// The list may be shown already: it is laid out and painted again.
		revalidate();
		repaint();
		}
	
	public void dragOver( DropTargetDragEvent event )
		{
		processDragEvent( event );
		}

	/**
	 * Accepts whatever action the user switches to, without checking the flavors again; the
	 * flavors are checked on enter and over.
	 */
	public void dropActionChanged( DropTargetDragEvent event )
		{
		event.acceptDrag( event.getDropAction() );
		}

	public void dragEnter( DropTargetDragEvent event )
		{
		processDragEvent( event );
		}

	public void drop( DropTargetDropEvent event )
		{
		processDropEvent( event );
		}

	public void dragExit( DropTargetEvent event )
		{
		}

	/**
	 * isMimeTypeEqual compares the primary type and subtype and ignores parameters, so this
	 * matches the standard Java file-list flavor.
	 */
	protected void processDragEvent( DropTargetDragEvent event )
		{
		boolean acceptable=false;
		DataFlavor[] flavors=event.getCurrentDataFlavors();
		for ( int i=0; i<flavors.length && !acceptable; i++ )
			acceptable=flavors[i].isMimeTypeEqual( "application/x-java-file-list" );
		if ( acceptable )
			event.acceptDrag( event.getDropAction() );
		else
			event.rejectDrag();
		}

	protected void processDropEvent( DropTargetDropEvent event )
		{
		int action=DnDConstants.ACTION_NONE;
		DataFlavor[] flavors=event.getCurrentDataFlavors();
		DataFlavor selected=null;
		for ( int i=0; i<flavors.length && selected==null; i++ )
			if ( flavors[i].isMimeTypeEqual( "application/x-java-file-list" ) )
				selected=flavors[i];
		if ( selected!=null )
			{
			// A drop is always taken as a copy, whatever action the user asked for.
			action=DnDConstants.ACTION_COPY;
			event.acceptDrop( action );
			Transferable transferable=event.getTransferable();
			boolean complete=false;
			try
				{
				List fileList=(List) transferable.getTransferData( selected );
				// The drop is marked complete as soon as the list is read, before any dialog
				// opens; complete records this, so the catch block calls dropComplete(false) only
				// when reading the data failed.
				event.dropComplete( complete=true );
				if ( fileList.size()>0 )
					{
					// Only the first dropped file is deployed; any others are ignored.
					File file=(File) fileList.get( 0 );
					String mimeType=null;
					if ( file.isDirectory() )
						mimeType="application/x-java-directory";
					else
						mimeType=MimeTypeUtils.guessMimeType( file );	
					// The drop context's component is the icon on which refresh built this
					// DropTarget.
					JLabel icon=(JLabel) event.getDropTargetContext().getComponent();
					ObjectName target=(ObjectName) icon.getClientProperty( "jmx.object.name" );
					int option=JOptionPane.showConfirmDialog( getParent(), ResourceManager.formatString( CLASS, "option.confirmation.message", file, mimeType, target ), ResourceManager.getString( CLASS, "option.confirmation.title" ), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
					// NO and CANCEL both end the drop without a message.
					if ( option==JOptionPane.YES_OPTION )
						{
						// This is true for any target that does not list its MIME types.
						if ( m_helper.supportsMimeType( target, mimeType ) )
							{
							try
								{
								// deploy returns false only when the target has no deploy
								// operation with the expected signature, and that case leads to
								// the failure message.
								if ( m_helper.deploy( target, file.toURL(), mimeType ) )
									JOptionPane.showMessageDialog( getParent(), ResourceManager.formatString( CLASS, "option.success.message", target ), ResourceManager.getString( CLASS, "option.success.title" ), JOptionPane.INFORMATION_MESSAGE );
								else
									JOptionPane.showMessageDialog( getParent(), ResourceManager.formatString( CLASS, "option.failure.message", target ), ResourceManager.getString( CLASS, "option.failure.title" ), JOptionPane.ERROR_MESSAGE );
								}
							catch ( Throwable e )
								{
								// Any failure during deploy, including an Error, is printed and
								// then shown together with the target.
								e.printStackTrace();
								JOptionPane.showMessageDialog( getParent(), ResourceManager.formatString( CLASS, "option.error.message", target, e ), ResourceManager.getString( CLASS, "option.failure.title" ), JOptionPane.ERROR_MESSAGE );
								}
							}
						else
							JOptionPane.showMessageDialog( getParent(), ResourceManager.formatString( CLASS, "option.unsupported.message", mimeType, target ), ResourceManager.getString( CLASS, "option.unsupported.title" ), JOptionPane.INFORMATION_MESSAGE );
						}
					}
				else
					JOptionPane.showMessageDialog( getParent(), ResourceManager.getString( CLASS, "option.empty.message" ), ResourceManager.getString( CLASS, "option.empty.title" ), JOptionPane.INFORMATION_MESSAGE );
				}
			catch ( Exception e )
				{
				// Reached for any exception in the outer try, including one from supportsMimeType,
				// and each one shows the same unavailable-flavor warning.
				if ( !complete )
					event.dropComplete( false );
				JOptionPane.showMessageDialog( getParent(), ResourceManager.getString( CLASS, "option.unavailableflavor.message" ), ResourceManager.getString( CLASS, "option.unavailableflavor.title" ), JOptionPane.WARNING_MESSAGE );
				e.printStackTrace();
				}
			}
		else
			{
			// Rejected because no file-list flavor was offered.
			event.rejectDrop();
			JOptionPane.showMessageDialog( getParent(), ResourceManager.getString( CLASS, "option.unsupportedflavor.message" ), ResourceManager.getString( CLASS, "option.unsupportedflavor.title" ), JOptionPane.WARNING_MESSAGE );
			}
		}
	}
