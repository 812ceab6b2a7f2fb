/*
 * Builds a panel in which the user picks a MIME type and one deployment target for a file, then
 * confirms and deploys it. setMBeanServer creates the DeploymentHelper and fills the target list
 * with the names from its queryNames that pass isTarget. setFile supplies the file that OkAction
 * later deploys. The OK button is enabled only while the MIME field holds non-blank text and a
 * target is selected; the document listener and the list-selection listener both recompute this.
 * OkAction asks for confirmation, checks supportsMimeType, calls deploy, and closes the enclosing
 * window after a successful deploy or a Cancel.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.swing.SwingResourceManager;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mwlabs.common.util.ToStringComparator;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * JPanel which allows a user to select a MIME type and a target to deploy a file to.
 */
public class TargetSelector extends JPanel implements DocumentListener, ListSelectionListener {
  /** Name of this class */
  public static final String CLASS = TargetSelector.class.getName();
  
  /**
   * Constructor
   */
  public TargetSelector() {
    // The GridBagLayout has to be installed before initialize runs, because every component is
    // added with GridBagConstraints.
    super( new GridBagLayout() );

    initialize();
    }

  /** Initialize the components */
  protected void initialize() {
    Insets insets = new Insets( 4, 4, 4, 4 );
    
    // Rows run from 0 to 5: header, file, MIME type, list label, list, and buttons. Column 0 holds
    // the row labels and columns 1 to 2 hold the inputs.
    JLabel header = SwingResourceManager.createLabel( CLASS, "header" );

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 0;
	  gridBagConstraints.gridwidth = 3;
	  gridBagConstraints.weightx = 100;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.NONE;
	  gridBagConstraints.insets = insets;
	  add( header, gridBagConstraints );

    JLabel fileLabel = SwingResourceManager.createLabel( CLASS, "file" );

    gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.EAST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.gridwidth = 1;
	  gridBagConstraints.weightx = 0;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.NONE;
	  gridBagConstraints.insets = insets;
	  add( fileLabel, gridBagConstraints );

    // This field only displays the path. OkAction deploys m_file, so text typed here does not
    // change what is deployed.
    m_fileTextField = SwingResourceManager.createTextField( CLASS, "file" );

    gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.gridwidth = 2;
	  gridBagConstraints.weightx = 100;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints.insets = insets;
	  add( m_fileTextField, gridBagConstraints );

    JLabel mimeTypeLabel = SwingResourceManager.createLabel( CLASS, "mimetype" );

    gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.EAST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 2;
	  gridBagConstraints.gridwidth = 1;
	  gridBagConstraints.weightx = 0;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.NONE;
	  gridBagConstraints.insets = insets;
	  add( mimeTypeLabel, gridBagConstraints );

    m_mimeTypeTextField = SwingResourceManager.createTextField( CLASS, "mimetype" );

    gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 2;
	  gridBagConstraints.gridwidth = 1;
	  gridBagConstraints.weightx = 100;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints.insets = insets;
	  add( m_mimeTypeTextField, gridBagConstraints );
	  // Listening to the MIME document makes every edit recompute whether OK is enabled, including
	  // the setText call made by setMimeType.
	  m_mimeTypeTextField.getDocument().addDocumentListener( this );

    JLabel targetListLabel = SwingResourceManager.createLabel( CLASS, "targets" );

    gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.EAST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 3;
	  gridBagConstraints.gridwidth = 3;
	  gridBagConstraints.weightx = 0;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.BOTH;
	  gridBagConstraints.insets = insets;
	  add( targetListLabel, gridBagConstraints );

    // An explicit DefaultListModel is kept so that setMBeanServer can append targets after the
    // panel is built.
    m_targetListModel = new DefaultListModel();
    m_targetList = SwingResourceManager.createList( CLASS, "targets", m_targetListModel );

    gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 4;
	  gridBagConstraints.gridwidth = 3;
	  gridBagConstraints.weightx = 100;
	  // This is the only nonzero vertical weight, so the scroll pane takes all extra height when
	  // the panel grows.
	  gridBagConstraints.weighty = 100;
	  gridBagConstraints.fill = GridBagConstraints.BOTH;
	  gridBagConstraints.insets = insets;
	  add( new JScrollPane( m_targetList ), gridBagConstraints );
	  // Selection changes reach valueChanged, which checks the second half of the OK enabling
	  // condition.
	  m_targetList.addListSelectionListener( this );

    JPanel buttonsPanel = new JPanel( new FlowLayout() );
	  m_okButton = SwingResourceManager.createButton( CLASS, "ok", new OkAction( this ) );
	  // OK starts disabled because the MIME field is empty and no target is selected when the
	  // panel is built.
	  m_okButton.setEnabled( false );
    buttonsPanel.add( m_okButton );
    buttonsPanel.add( SwingResourceManager.createButton( CLASS, "cancel", new CancelAction( this ) ) );

   	gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 5;
	  gridBagConstraints.gridwidth = 3;
	  gridBagConstraints.weightx = 100;
	  gridBagConstraints.weighty = 0;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = insets;
    add( buttonsPanel, gridBagConstraints );
    }

  /**
   * Set the MBeanServer to use
   * 
   * @param mbeanServer the MBeanServer to use
   */
  public void setMBeanServer( MBeanServer mbeanServer ) {
    // The helper is kept in a field because OkAction uses it for supportsMimeType and deploy.
    m_helper = new DeploymentHelper( mbeanServer );
    
    try {
      Iterator iterator = m_helper.queryNames().iterator();
      
      // The TreeSet orders targets with ToStringComparator before they reach the model. Names that
      // the comparator ranks as equal are kept only once.
      TreeSet targets = new TreeSet( new ToStringComparator() );
      
      while ( iterator.hasNext() ) {
        ObjectName objectName = (ObjectName)iterator.next();
        
        if ( m_helper.isTarget( objectName ) ) {
          targets.add( objectName );
          }
        }
      
      iterator = targets.iterator();
        
      while ( iterator.hasNext() ) {
        m_targetListModel.addElement( iterator.next() );
        }
      }
    catch ( Throwable throwable ) {
      throwable.printStackTrace();
      // Targets are added to the model only after filtering finishes. A failure during queryNames
      // or isTarget is therefore printed and shown in a dialog without adding any targets from
      // this call.
      JOptionPane.showMessageDialog( getParent(), ResourceManager.formatString( CLASS, "option.targets.message", throwable ), ResourceManager.getString( CLASS, "option.failure.title" ), JOptionPane.ERROR_MESSAGE );
      }
    }

  /**
   * Set the file to deploy
   * 
   * @param file the file to deploy
   */
  public void setFile( File file ) {
    m_file = file;
    
    // The absolute path is shown even when the given File is relative.
    m_fileTextField.setText( m_file.getAbsolutePath() );
    }

  /**
   * Set the MIME type to deploy using
   * 
   * @param mimeType the MIME type to deploy using
   */
  public void setMimeType( String mimeType ) {
    // m_mimeType only records the given value. OkAction reads the text field instead, so a later
    // edit by the user takes precedence.
    m_mimeType = mimeType;
    
    m_mimeTypeTextField.setText( m_mimeType );
    }

  /** @see DocumentListener.removeUpdate */
  public void removeUpdate( DocumentEvent event ) {
    handleDocumentUpdate( event );
    }

  /** @see DocumentListener.insertUpdate */
  public void insertUpdate( DocumentEvent event ) {
    handleDocumentUpdate( event );
    }

  /** @see DocumentListener.changedUpdate */
  public void changedUpdate( DocumentEvent event ) {
    handleDocumentUpdate( event );
    }

  /** @param documentEvent DocumentEvent to process */
  protected void handleDocumentUpdate( DocumentEvent documentEvent ) {
    // Example: text "  " trims to length 0, so OK stays disabled even with a target selected.
    // "text/xml" with index 0 selected enables it. getSelectedIndex returns -1 when nothing is
    // selected.
    boolean enabled = ( m_mimeTypeTextField.getText().trim().length() > 0 ) && ( m_targetList.getSelectedIndex() >= 0 );

    // setEnabled is called only when the state actually changes.
    if ( m_okButton.isEnabled() != enabled ) {
      m_okButton.setEnabled( enabled );
      }
    }
    
  /** @see ListSelectionListener.valueChanged */
  public void valueChanged( ListSelectionEvent listSelectionEvent ) {
    // This is the same rule as handleDocumentUpdate, evaluated on selection changes, so either
    // input can switch the button on or off.
    boolean enabled = ( m_mimeTypeTextField.getText().trim().length() > 0 ) && ( m_targetList.getSelectedIndex() >= 0 );

    if ( m_okButton.isEnabled() != enabled ) {
      m_okButton.setEnabled( enabled );
      }
    }
    
  /** File to deploy */
  private File m_file;
  /** JTextField for the file to deploy */
  private JTextField m_fileTextField;

  /** MIME type to deploy using */
  private String m_mimeType;
  /** JTextField for the MIME type to deploy using */
  private JTextField m_mimeTypeTextField;

  /** DefaultListModel of deployment targets */
  private DefaultListModel m_targetListModel;
  /** JList of deployment targets */
  private JList m_targetList;
  /** DeploymentHelper instance to use for deployment */
  private DeploymentHelper m_helper;

  /** Okay button */
  private AbstractButton m_okButton;

  /** ActionListener implementation used to handle actions on the cancel button */
  static class CancelAction extends AbstractAction {
    /** The enclosing TargetSelector */
    private final TargetSelector targetSelector;
    
    /**
     * Constructor
     * 
     * @param targetSelector the enclosing target selector widget
     */ 
    public CancelAction( TargetSelector targetSelector ) {
      super( "cancel" );
      
      this.targetSelector = targetSelector;
      }

    /** @see ActionListener.actionPerformed */
    public void actionPerformed( ActionEvent actionEvent ) {
      ( (Window)targetSelector.getTopLevelAncestor() ).dispose();
      }
    }

  /** ActionListener implementation used to handle actions on the okay button */
  static class OkAction extends AbstractAction {
    /** The enclosing TargetSelector */
    private final TargetSelector targetSelector;
    
    /**
     * Constructor
     * 
     * @param targetSelector the enclosing target selector
     */ 
    public OkAction( TargetSelector targetSelector ) {
      super( "ok" );
      
      this.targetSelector = targetSelector;
      }

    /** @see ActionListener.actionPerformed */
    public void actionPerformed( ActionEvent actionEvent ) {
      // Starts false, so the window stays open on every path except a successful deploy or Cancel
      // in the confirmation dialog.
      boolean disposeEnclosingWindow = false;
      
      String mimeType = targetSelector.m_mimeTypeTextField.getText().trim();
      // The value is cast to ObjectName because setMBeanServer adds only ObjectNames to the model.
      ObjectName objectName = (ObjectName)targetSelector.m_targetList.getSelectedValue();

      // The confirmation shows the file, the trimmed MIME type and the target. Yes deploys, No
      // keeps the selector open and Cancel closes it. Dismissing the dialog returns CLOSED_OPTION,
      // which falls to default and also keeps the selector open.
      switch ( JOptionPane.showConfirmDialog( targetSelector.getParent(),
                                              ResourceManager.formatString( CLASS, "option.confirmation.nessage", targetSelector.m_file, mimeType, objectName ),
                                              ResourceManager.getString( CLASS, "option.confirmation.title" ),
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE ) ) {
        case JOptionPane.YES_OPTION:
          try {
            // Deployment is attempted only when the helper reports that the target supports this
            // MIME type. Otherwise an informational dialog is shown and the window stays open.
            if ( targetSelector.m_helper.supportsMimeType( objectName, mimeType ) ) {
              try {
                // The file is passed as a URL, and the boolean result alone decides whether the
                // window closes.
                boolean deployed = targetSelector.m_helper.deploy( objectName, targetSelector.m_file.toURL(), mimeType );
                disposeEnclosingWindow = deployed;
                    
                if ( deployed ) {
                  JOptionPane.showMessageDialog( targetSelector.getParent(),
                                                 ResourceManager.formatString( CLASS, "option.success.message", objectName ),
                                                 ResourceManager.getString( CLASS, "option.success.title" ),
                                                 JOptionPane.INFORMATION_MESSAGE );
                    }
                else {
                  JOptionPane.showMessageDialog( targetSelector.getParent(),
                                                 ResourceManager.formatString( CLASS, "option.failure.message", objectName ),
                                                 ResourceManager.getString( CLASS, "option.failure.title" ),
                                                 JOptionPane.ERROR_MESSAGE );
                  }
                }
              catch ( Throwable throwable ) {
                // An exception from toURL or deploy is printed and reported here.
                // disposeEnclosingWindow stays false, so the user can try another target or MIME
                // type.
                throwable.printStackTrace();
                JOptionPane.showMessageDialog( targetSelector.getParent(),
                                               ResourceManager.formatString( CLASS, "option.error.message", objectName, throwable ),
                                               ResourceManager.getString( CLASS, "option.failure.title" ),
                                               JOptionPane.ERROR_MESSAGE );
                }
              }
            else {
              JOptionPane.showMessageDialog( targetSelector.getParent(),
                                             ResourceManager.formatString( CLASS, "option.unsupported.message", mimeType, objectName ),
                                             ResourceManager.getString( CLASS, "option.unsupported.title" ),
                                             JOptionPane.INFORMATION_MESSAGE );
              }
            }
          catch ( Throwable throwable ) {
            // An exception from supportsMimeType is printed and shown, and the window stays open.
            throwable.printStackTrace();
            JOptionPane.showMessageDialog( targetSelector.getParent(),
                                           ResourceManager.formatString( CLASS, "option.error.message", objectName, throwable ),
                                           ResourceManager.getString( CLASS, "option.failure.title" ),
                                           JOptionPane.ERROR_MESSAGE );
            }
    
          break;
    
        case JOptionPane.NO_OPTION:
          // stay in the selector
          disposeEnclosingWindow = false;
          break;
    
        case JOptionPane.CANCEL_OPTION:
          // close the selector without deploying
          disposeEnclosingWindow = true;
          break;
    
        default:
          break;
        } 
        
      // The window is disposed once, after all dialogs have been shown, so any result message
      // appears while the selector is still open.
      if ( disposeEnclosingWindow ) {
        ( (Window)targetSelector.getTopLevelAncestor() ).dispose();
        }
      }
    }
  }
