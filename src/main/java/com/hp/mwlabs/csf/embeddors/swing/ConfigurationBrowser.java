/*
 * Shows XML configuration documents as trees, one tab per URL, with the URL string as the tab
 * title. addURL parses the document through getDocument, builds a tree model by walking elements,
 * attributes and comments recursively in addChildren, and replaces the content of an existing tab
 * with the same title instead of adding a duplicate. The actions, the selected tab title and a
 * status message are published as the client properties "$ACTIONS$", "$TITLE$" and "$STATUS$" for
 * whatever container hosts the browser. The open action loads a chosen file, the refresh action
 * reloads the selected tab and is enabled only while tabs exist, and a double-click on a leaf of
 * the form url=... opens that location in a tab.
 */
package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.swing.DefaultFileFilter;
import com.hp.mw.common.util.ResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as a configuration browser.
 */

public class ConfigurationBrowser extends JTabbedPane implements ChangeListener
{
	public static final String CLASS = ConfigurationBrowser.class.getName() ;
	
	/** 
	 * Creates an empty browser.
	 */
	
	public ConfigurationBrowser()
	{
		super(JTabbedPane.BOTTOM) ;
		
		initialize() ;
	}

	/** 
	 * Initializes the browser
	 */
	
	protected void initialize()
	{
		// This runs inside the superclass constructor, so an override of createComponentActions
		// must not rely on fields of a subclass, which are not yet initialized.
		putClientProperty("$ACTIONS$", createComponentActions()) ;
		
		// Registering here keeps "$TITLE$" in step with every change of the selected tab.
		addChangeListener(this) ;
	}
	
	/**
	 * Creates the default set of configuration browser actions. Derived classes 
	 * may override this method to add or remove actions.
	 * 
	 * @return An array of actions. 
	 */

	protected Action[] createComponentActions()
	{
		Action[] actions = new Action[2] ;
		
		actions[0] = new OpenAction(this) ;
		
		actions[1] = new RefreshAction(this) ;
		// The refresh action listens to this container so that its enabled flag follows the tab
		// count.
		addContainerListener((ContainerListener)actions[1]) ;
		
		return actions ;
	}
	
	/**
	 * Responds to changes in the tab selection and maintains the title accordingly.
	 */

	public void stateChanged(ChangeEvent e)
	{
		String title = null ;
		
		int selectedIndex = getSelectedIndex() ;
		// getSelectedIndex returns -1 when no tab is selected, and a null title is then published
		// to clear "$TITLE$"; a tab titled file:/a.config yields "[file:/a.config]".
		if ( selectedIndex >= 0 )
		{
			title = "[" + getTitleAt(selectedIndex) + "]" ;
		}

		putClientProperty("$TITLE$", title) ;
	}

	public void addURL(URL url)
	{
		if ( url != null )
		{
			putClientProperty("$STATUS$", ResourceManager.formatString(CLASS, "string.loading", "Loading \"{0}\"...", url)) ;
	
			DefaultTreeModel model = getTreeModel(url) ;
			
			JTree browser = new JTree(model) ;
			browser.putClientProperty("JTree.lineStyle", "Angled") ;
			
			String urlString = url.toString() ;
			// Tabs are matched by title, so adding the same URL again swaps in a freshly parsed
			// tree; the refresh action relies on this.
			int      tabIndex = indexOfTab(urlString) ;
			
			if ( tabIndex == -1 )
			{
				addTab(urlString, new JScrollPane(browser)) ;
			}
			else
			{
				setComponentAt(tabIndex, new JScrollPane(browser)) ;
			}
			
			// Each tree gets its own listener, and URLClickListener casts the event source to
			// JTree on that basis.
			browser.addMouseListener(new URLClickListener(this)) ;
			
			putClientProperty("$STATUS$", null) ;
		}
		else throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 5, "url") ;
	}
	
	protected DefaultTreeModel getTreeModel(URL url)
	{
		// If the document cannot be read or parsed, the tree shows only this root labelled with
		// the URL, and no error is reported.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(url.toString()) ;
		
		Document doc = getDocument(url) ;
		if ( doc != null )
		{
			addChildren(root, doc) ;
		}
		
		return new DefaultTreeModel(root) ;
	}
	
	protected void addChildren(DefaultMutableTreeNode parentNode, Node parentDomNode)
	{
		NodeList childList = parentDomNode.getChildNodes() ;
		
		if ( childList != null )
		{
			if ( childList.getLength() > 0 )
			{
				for ( int i = 0 ; i < childList.getLength() ; i++ )
				{
					Node childDomNode = childList.item(i) ;
					
					DefaultMutableTreeNode childNode = null ;
					
					// Only elements and comments become tree nodes; text, CDATA and other node
					// types are skipped, and any children they have are skipped with them.
					switch ( childDomNode.getNodeType() )
					{
						case Node.ELEMENT_NODE:
						{
							Element elem = (Element)childDomNode ;
							childNode = new DefaultMutableTreeNode(elem.getTagName()) ;
							NamedNodeMap attrList = elem.getAttributes() ;
							
							if ( attrList != null )
							{
								if ( attrList.getLength() > 0 )
								{
									// Attributes become leaves labelled name=value and are added
									// before the element's children; an attribute url="a.config"
									// gives the leaf url=a.config that URLClickListener opens.
									for ( int j = 0 ; j < attrList.getLength() ; j++ )
									{
										Attr attr = (Attr)attrList.item(j) ;
										DefaultMutableTreeNode attrNode = new DefaultMutableTreeNode(attr.getName() + "=" + attr.getValue()) ;
					
										childNode.add(attrNode) ;
									}
								}
							}
							
							break ;
						}
							
						case Node.COMMENT_NODE:
						{
							CharacterData comment = (Comment)childDomNode ;
							childNode = new DefaultMutableTreeNode("<!--" + comment.getData() + "-->") ;
							break ;
						}
					}
					
					if ( childNode != null )
					{
						parentNode.add(childNode) ;
						
						// Recursion depth follows the nesting depth of the document.
						if ( childDomNode.hasChildNodes() )
						{
							addChildren(childNode, childDomNode) ;
						}
					}
					
				}
			}
		}
	}
	
	protected Document getDocument(URL url)
	{
		Document doc = null ;
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			
			// Do not resolve external entities
			try
			{
				// A parser that does not support these features throws
				// ParserConfigurationException, which is ignored, so parsing still goes ahead.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
			}
			catch (ParserConfigurationException e) {}
			factory.setExpandEntityReferences(false) ;
			
			DocumentBuilder          parser = factory.newDocumentBuilder();
			
			// Any configuration, parse or I/O failure leaves doc null, and every caller treats
			// null as nothing to show.
			doc = parser.parse(url.openStream()) ;
		}
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {}
		catch (IOException e)  {}
		
		return doc ;
	}
	
	public void removeURL(URL url)
	{
		if ( url != null )
		{
			int tabIndex = indexOfTab(url.toString()) ;
			
			if ( tabIndex != -1 )
			{
				// Removing a tab fires a container event, which can disable the refresh action.
				remove(tabIndex) ;
			}
		}
		else throw new LocalizedIllegalArgumentException(LocalizedIllegalArgumentException.CLASS, 5, "url") ;
	}
	
	public void removeAllURLs()
	{
		// The container events fired by removeAll leave the refresh action disabled.
		removeAll() ;
	}

	/**
	 * Returns the string representation of this component.
	 */

	public String toString()
	{
		return getClass().getName() ;
	}
	
	/* ---------------- *
	 * OpenAction Class *
	 * ---------------- */
	
	static class OpenAction extends AbstractAction
	{
		private final ConfigurationBrowser browser ;

		public OpenAction(ConfigurationBrowser browser)
		{
			super("open") ;
			
			this.browser = browser ;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser chooser = new JFileChooser() ;

			DefaultFileFilter filter =
				new DefaultFileFilter
					( ResourceManager.getString(CLASS, "string.extension", "config")
					, ResourceManager.getString(CLASS, "string.description", "Configuration files")
					) ;
			
			chooser.addChoosableFileFilter(filter) ;
			chooser.setFileFilter(filter) ;
			
			if ( chooser.showOpenDialog(browser) == JFileChooser.APPROVE_OPTION )
			{
				File file = chooser.getSelectedFile() ;
				
				try
				{
					// A file that cannot be turned into a URL is ignored without a message.
					processURL(file.toURL()) ;
				}
				catch (MalformedURLException ex) {}
			}
		}
		
		protected void processURL(URL url)
		{
			browser.putClientProperty("$STATUS$", ResourceManager.formatString(CLASS, "string.verifying", "Verifying \"{0}\"...", url)) ;

			// The document is parsed here only to inspect its root element; addURL parses it again
			// to build the tree.
			Document doc = browser.getDocument(url) ;

			if ( doc != null )
			{
				String rootName = doc.getDocumentElement().getTagName() ;
				
				// A document with root "Server" replaces every open tab, and any other document is
				// added next to the existing ones.
				if ( rootName.equals("Server") )
				{
					browser.removeAllURLs() ;
				}
				
				browser.addURL(url) ;
			}
			
			browser.putClientProperty("$STATUS$", null) ;
		}
	}
	
	/* ------------------- *
	 * RefreshAction Class *
	 * ------------------- */
	
	static class RefreshAction extends AbstractAction implements Runnable, ContainerListener
	{
		private final ConfigurationBrowser browser ;

		public RefreshAction(ConfigurationBrowser browser)
		{
			super("refresh") ;
			
			this.browser = browser ;
			
			// The browser starts with no tabs, so there is nothing to refresh until componentAdded
			// enables this action.
			setEnabled(false) ;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Reloading runs after the action callback, on the event thread, which alone may change
			// the tabs.
			SwingUtilities.invokeLater(this) ;
		}
		
		public void run()
		{
			int tabIndex = browser.getSelectedIndex() ;
			if ( tabIndex != -1 )
			{
				try
				{
					// The tab title is the URL string set by addURL, so it can be turned back into
					// a URL; if it is malformed, nothing is reloaded.
					URL url = new URL(browser.getTitleAt(tabIndex)) ;
					browser.addURL(url) ;
				}
				catch (MalformedURLException ex) {}
			}
		}

		public void componentAdded(ContainerEvent e)
		{
			boolean enabled = browser.getTabCount() > 0 ;
			// The flag is changed only when it differs, which avoids needless property change
			// events on each tab added or removed.
			if ( enabled != isEnabled() ) setEnabled(enabled) ;
		}
		
		public void componentRemoved(ContainerEvent e)
		{
			boolean enabled = browser.getTabCount() > 0 ;
			if ( enabled != isEnabled() ) setEnabled(enabled) ;
		}
		
	}
	
	/* -------------------- *
	 * URLClickListener     *
	 * -------------------- */
	
	private static class URLClickListener extends MouseAdapter
	{
		private final ConfigurationBrowser browser ;
		
		public URLClickListener(ConfigurationBrowser browser)
		{
			this.browser = browser ;
		}
		
		public void mouseClicked(MouseEvent event)
		{
			if ( event.getClickCount() == 2 )
			{
				JTree tree = (JTree)event.getComponent() ;
				TreePath path = tree.getSelectionPath() ;
				
				if ( path != null )
				{
					TreeNode lastPath = (TreeNode)path.getLastPathComponent() ;

					// Attribute nodes are always leaves, but childless elements and comments are
					// leaves too, so the "url=" prefix check below picks out the attribute case.
					if ( lastPath.isLeaf() )
					{
						String urlString = lastPath.toString() ;
	
						if ( urlString.startsWith("url=") )
						{
							// The four characters of "url=" are dropped, so "url=conf/a.config"
							// becomes "conf/a.config".
							urlString = urlString.substring(4) ;
							
							try
							{
								File file = new File(urlString) ;
								URL    url ;
								
								// An existing file path is preferred; any other string must parse
								// as a full URL, and a relative path is resolved against the
								// working directory.
								if ( file.isFile() )
								{
									url = file.toURL() ;
								}
								else
								{
									url = new URL(urlString) ;
								}
	
								browser.addURL(url) ;
							}
							catch (MalformedURLException e)
							{
								// A malformed value is reported in a dialog, while a valid URL
								// that fails to load just shows an empty tree.
								JOptionPane.showMessageDialog(tree, "The URL '" + urlString + "' is not a valid URL", "Bad URL", JOptionPane.ERROR_MESSAGE) ;
							}
						}
					}
				}
			}
		}
		
	}
}
