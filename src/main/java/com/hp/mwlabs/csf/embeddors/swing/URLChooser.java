/*
 * Builds a panel for entering or browsing to a URL, with OK and Cancel buttons that close the
 * enclosing window. Text typed by the user or filled in by BrowseAction stays only in the field
 * until OkAction turns it into m_url, which getURL returns. CancelAction sets m_url to null
 * instead. BrowseAction stores the last approved directory in m_directory, the same field behind
 * setDirectory and getDirectory, so each browse starts where the previous one ended.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.swing.DefaultFileFilter;
import com.hp.mw.common.swing.SwingResourceManager;
import com.hp.mw.common.util.ResourceManager;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * JPanel to allow the selection of a URL
 */
public class URLChooser extends JPanel implements DocumentListener {
  /** Name of this class */
  public static final String CLASS = URLChooser.class.getName();

  /**
   * Constructor
   */
  public URLChooser() {
    super( new GridBagLayout() );

    initialize();
    }

  /** Initialize the components */
  protected void initialize() {
    Insets insets = new Insets( 4, 4, 4, 4 );
    
    JLabel header = SwingResourceManager.createLabel( CLASS, "header" );
    
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.EAST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 0;
	  gridBagConstraints.gridwidth = 3;
	  gridBagConstraints.weightx = 100;
	  // The header and the button panel each have weighty 50, so they share extra height equally
	  // while the URL row keeps its preferred height.
	  gridBagConstraints.weighty = 50;
	  gridBagConstraints.fill = GridBagConstraints.BOTH;
	  gridBagConstraints.insets = insets;
    add( header, gridBagConstraints );

    JLabel deploymentUrlLabel = SwingResourceManager.createLabel( CLASS, "url" );
    
  	gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.EAST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.insets = insets;
    add( deploymentUrlLabel, gridBagConstraints );

    m_urlTextField = SwingResourceManager.createTextField( CLASS, "url" );
    
  	gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.weightx = 100;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints.insets = insets;
    add( m_urlTextField, gridBagConstraints );
    // Document events keep the OK button in step with the field, including text set by setURL and
    // BrowseAction.
    m_urlTextField.getDocument().addDocumentListener( this );

    AbstractButton browseButton = SwingResourceManager.createButton( CLASS, "browse", new BrowseAction( this ) );
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.WEST;
	  gridBagConstraints.gridx = 2;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.insets = insets;
    add( browseButton, gridBagConstraints );

    JPanel buttonsPanel = new JPanel( new FlowLayout() );
	  m_okButton = SwingResourceManager.createButton( CLASS, "ok", new OkAction( this ) );
	  // Disabled at first because the field starts empty.
	  m_okButton.setEnabled( false );
    buttonsPanel.add( m_okButton );
    buttonsPanel.add( SwingResourceManager.createButton( CLASS, "cancel", new CancelAction( this ) ) );

	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.EAST;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 2;
	  gridBagConstraints.gridwidth = 3;
	  gridBagConstraints.weightx = 100;
	  gridBagConstraints.weighty = 50;
	  gridBagConstraints.fill = GridBagConstraints.BOTH;
	  gridBagConstraints.insets = insets;
    add( buttonsPanel, gridBagConstraints );
    }

  /**
   * Set the URL to use
   * 
   * @param url URL to use
   */
  public void setURL( URL url ) {
    m_url = url;
    
    // A null URL clears the field, which disables OK through the document listener. getURL returns
    // the value set here until OK or Cancel replaces it.
    if ( m_url != null ) {
      m_urlTextField.setText( m_url.toString() );
      }
    else {
      m_urlTextField.setText( "" );
      }
    }

  /**
   * Return the URL to use
   * 
   * @return the URL to use
   */
  public URL getURL() {
    return m_url;
    }

  /**
   * Set the directory to use
   * 
   * @param directory File for the directory to use
   */
  public void setDirectory( File directory ) {
    m_directory = directory;
    }

  /**
   * Return the directory to use
   * 
   * @return the directory to use
   */
  public File getDirectory() {
    return m_directory;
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
    // Example: "   " trims to empty and disables OK. Any non-blank text enables it; whether the
    // text is a valid URL is checked only when OK is pressed.
    boolean enabled = m_urlTextField.getText().trim().length() > 0;

    if ( m_okButton.isEnabled() != enabled ) {
      m_okButton.setEnabled( enabled );
      }
    }
    
  /**
   * @see Object.toString
   */
  public String toString () {
    // getURL may return null, which StringBuffer.append writes as "null".
    return new StringBuffer()
        .append( getClass().getName() )
        .append( "[url=" )
        .append( getURL() )
        .append( "]" )
        .toString();
    }

  /** URL chosen */
  private URL m_url = null;
  /** Directory to start browsing from */
  private File m_directory = null;
  /** Text field for entering URL */
  private JTextField m_urlTextField;
  /** Okay button */
  private AbstractButton m_okButton;

  /** ActionListener implementation used to handle actions on the cancel button */
  static class CancelAction extends AbstractAction {
    /** The enclosing URLChooser */
    private final URLChooser urlChooser;
    
    /**
     * Constructor
     * 
     * @param urlChooser the enclosing URLChooser
     */ 
    public CancelAction( URLChooser urlChooser ) {
      super( "cancel" );
      
      this.urlChooser = urlChooser;
      }

    /** @see ActionListener.actionPerformed */
    public void actionPerformed( ActionEvent actionEvent ) {
      // Clearing m_url makes getURL return null after a cancel rather than an earlier value.
      urlChooser.m_url = null;
      
      ( (Window)urlChooser.getTopLevelAncestor() ).dispose();
      }
    }

  /** ActionListener implementation used to handle actions on the okay button */
  static class OkAction extends AbstractAction {
    /** The enclosing URLChooser */
    private final URLChooser urlChooser;
    
    /**
     * Constructor
     * 
     * @param urlChooser the enclosing URLChooser
     */ 
    public OkAction( URLChooser urlChooser ) {
      super( "ok" );
      
      this.urlChooser = urlChooser;
      }

    /** @see ActionListener.actionPerformed */
    public void actionPerformed( ActionEvent actionEvent ) {
      // The text is trimmed before both the file check and the URL parsing.
      String urlString = urlChooser.m_urlTextField.getText().trim();

      try {
        File file = new File( urlString );
        
        if ( file.isFile() ) {
          urlChooser.m_url = file.toURL();
          }
        else {
          urlChooser.m_url = new URL( urlString );
          }
        
        ( (Window)urlChooser.getTopLevelAncestor() ).dispose();
        }
      catch ( MalformedURLException e ) {
        // After a malformed URL the window stays open and m_url keeps its previous value.
        JOptionPane.showMessageDialog( urlChooser,
                                       "The URL " + urlChooser.m_urlTextField.getText().trim() + " is invalid.",
                                       "Invalid URL",
                                       JOptionPane.ERROR_MESSAGE );
        }
      }
    }

  /** ActionListener implementation used to handle actions on the browse button */
  static class BrowseAction extends AbstractAction {
    /** The enclosing URLChooser */
    private final URLChooser urlChooser;
    
    /**
     * Constructor
     * 
     * @param urlChooser the enclosing URLChooser
     */ 
    public BrowseAction( URLChooser urlChooser ) {
      super( "browse" );
      
      this.urlChooser = urlChooser;
      }

    /** @see ActionListener.actionPerformed */
    public void actionPerformed( ActionEvent actionEvent ) {
      JFileChooser fileChooser = new JFileChooser();
      // The extension and description come from resources, with "deploy" and the given description
      // as fallbacks. Making the filter the current one preselects it.
      DefaultFileFilter deployFilter = new DefaultFileFilter( ResourceManager.getString( CLASS, "string.extension", "deploy" ),
                                                              ResourceManager.getString( CLASS, "string.description", "Kernel configuration files" ) );
      fileChooser.addChoosableFileFilter( deployFilter );
      fileChooser.setFileFilter( deployFilter );
      
      // Without a stored directory, JFileChooser opens in its default directory.
      if ( urlChooser.m_directory != null ) {
        fileChooser.setCurrentDirectory( urlChooser.m_directory );
        }
      
      if ( fileChooser.showOpenDialog( urlChooser ) == JFileChooser.APPROVE_OPTION ) {
        // The directory is stored only when the user approves, so a cancelled browse leaves the
        // next starting point unchanged.
        urlChooser.m_directory = fileChooser.getCurrentDirectory();
        
        File selectedFile = fileChooser.getSelectedFile();
        
        try {
          // The field receives a URL string rather than a path. Unless a file has that literal
          // name, OkAction parses it back with new URL. If the conversion throws, the field keeps
          // its old text.
          urlChooser.m_urlTextField.setText( selectedFile.toURL().toString() );
          }
        catch ( MalformedURLException e ) {
          // ignored
          }
        }
      }
    }
  }
