package com.hp.mwlabs.csf.embeddors.swing;

import com.hp.mw.common.swing.DefaultPropertySheetModel;
import com.hp.mw.common.swing.PropertySheetModel;
import com.hp.mw.common.swing.SwingProperty;
import com.hp.mw.common.swing.SwingPropertySheet;
import com.hp.mw.common.util.PolymorphicInvocationHandler;
import com.hp.mw.common.util.ResourceManager;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.event.EventContext;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * JNDI Browser component.
 *
 */
public class JNDIBrowser
    extends    JSplitPane
    implements TreeSelectionListener, NamespaceChangeListener {

    //==============================================================================
    // Statics
    //==============================================================================

    /**
     * The name of this class.
     */
    public static final String CLASS = JNDIBrowser.class.getName();
    
    //==============================================================================
    // Members
    //==============================================================================
    
    /** The tree root node. */
    private DefaultMutableTreeNode m_root;

    /** The tree model. */
    private DefaultTreeModel m_treeModel;

    /** The object tree. */
    private JTree m_tree;

    /** The property sheet model. */
    private PropertySheetModel m_sheetModel;

    /** The property sheet. */
    private SwingPropertySheet m_sheet;

    /** Flag set when initialized, cleared after the divider is first placed. */
    private boolean m_placeDivider;

    /** The JNDI context. */
    private Context m_context;

    /** The "Binding" category label. */
    private String m_bindingLabel;

    /** The "Binding" category tooltip. */
    private String m_bindingTooltip;

    /** The "Attributes" category label. */
    private String m_attributesLabel;

    /** The "Attributes" category tooltip. */
    private String m_attributesTooltip;

    /** Runs refresh() for the naming events. */
    private final Runnable m_refresher = new Runnable() {
        public void run() {
            refresh();
        }
    };

    //==============================================================================
    // Class Initialization
    //==============================================================================

    {
        // externalize strings
        m_bindingLabel = ResourceManager.getString(CLASS, "binding.label", "Binding");
        m_bindingTooltip = ResourceManager.getString(CLASS, "binding.tooltip", "JNDI Binding");
        m_attributesLabel = ResourceManager.getString(CLASS, "attributes.label", "Attributes");
        m_attributesTooltip = ResourceManager.getString(CLASS, "attributes.tooltip", "JNDI Attributes");
    }

    //==============================================================================
    // Constructors
    //==============================================================================

    /**
     * Create a JNDIBrowser.
     */
    public JNDIBrowser()
        throws NamingException {
        // Both sides start empty; the tree and property sheet are only built by initialize(), which
        // a first refresh() also runs.
        super(HORIZONTAL_SPLIT, null, null);
    }

    /**
     * Set the JNDI context that this browser will display.
     * 
     */
    public void setContext(EventDirContext context) {
        // Replaces the context only; the tree is not rebuilt until initialize() or refresh() runs.
        // Setting it after initialize() leaves listeners registered on the old context.
        m_context = context;
    }

    /**
     * Initialize the browser.
     */
    protected void initialize()
        throws NamingException {
        // initialize
        if (m_context == null) {
            // Fallback when setContext() was never called; this may throw NamingException if no
            // initial context is configured.
            m_context = new InitialContext();
        }

        // construct the tree
        m_root = new DefaultMutableTreeNode(m_context.getNameInNamespace());
        m_treeModel = new DefaultTreeModel(m_root);
        m_tree = new JTree(m_treeModel);
        m_tree.putClientProperty("JTree.lineStyle", "Angled");
        m_tree.addTreeSelectionListener(this);

        JScrollPane scroll = new JScrollPane(m_tree);
        setLeftComponent(scroll);

        // construct the property sheet
        m_sheetModel = new DefaultPropertySheetModel();
        m_sheetModel.addCategory(m_bindingLabel, m_bindingTooltip);
        m_sheetModel.addCategory(m_attributesLabel, m_attributesTooltip);
        m_sheet = new SwingPropertySheet(m_sheetModel);

        setRightComponent(m_sheet);

        // get the jndi information
        refresh();

        // finish initializing
        m_placeDivider = true;
        // Setting m_placeDivider here lets the next doLayout() place the divider once, after both
        // sides exist.
        putClientProperty("$ACTIONS$", createComponentActions());
    }

    /**
     * Create the component actions.
     */
    protected Action[] createComponentActions() {
        Action[] componentActions = {
            new RefreshAction(this),
        };
        return componentActions;
    }

    /**
     * Placing the divider at 0.33 only once keeps later user drags of the divider from being reset
     * on every layout.
     */
    public void doLayout() {
        if (m_placeDivider) {
            m_placeDivider = false;
            setDividerLocation(0.33);
        }
        super.doLayout();
    }

    //==============================================================================
    // Methods
    //==============================================================================

    /**
     * Refresh the JNDI information displayed by this component.
     */
    public void refresh() {
        // Any NamingException leaves the tree partly filled, because children are removed before
        // the listing is re-read; the tree shows what was read and the status tells the error.
        try {
            // A browser shown before it had a context is built now.
            if (m_tree == null) {
                initialize();
                return;
            }
            // set selected object
            TreePath rootPath = new TreePath(m_root.getUserObject());
            // Selects the root before rebuilding so the selection does not point at nodes about to
            // be discarded.
            m_tree.setSelectionPath(rootPath);

            // fill nodes
            m_root.removeAllChildren();
            addChildren(m_root, m_context);

            // update tree model
            m_treeModel.reload();
            putClientProperty("$STATUS$", null);
        } catch (NamingException e) {
            if (m_treeModel != null) {
                m_treeModel.reload();
            }
            putClientProperty("$STATUS$", ResourceManager.formatString(CLASS, "string.refresh.failed", e));
        }
    }

    /**
     * Recursively mirrors the bindings under the given context into tree nodes. A context bound
     * inside itself would recurse without end.
     */
    protected void addChildren(DefaultMutableTreeNode root,
                               Context context)
        throws NamingException {

        // add JNDI listener
        if (context instanceof EventContext) {
            EventContext eventContext = (EventContext)context;
            // Dropped first, so that a refresh leaves one registration per context.
            eventContext.removeNamingListener(this);
            // An empty name with ONELEVEL_SCOPE watches the direct children of this context; any
            // change triggers a full refresh().
            eventContext.addNamingListener("", EventContext.ONELEVEL_SCOPE,
                                           this);
        }

        // descend on children
        NamingEnumeration enumeration = context.listBindings("");
        while (enumeration.hasMore()) {
            Binding binding = (Binding)enumeration.next();
            DefaultMutableTreeNode child =
 new DefaultMutableTreeNode(binding.getName());
            root.add(child);

            Object object = binding.getObject();
            if (object instanceof Context) {
                // Only bound objects that are themselves contexts get child nodes; other bindings
                // are leaves.
                addChildren(child, (Context)object);
            }
        }

    }

    //==============================================================================
    // TreeSelectionListener Methods
    //==============================================================================

    /**
     * Called whenever the value of the selection changes.
     *
     * @param event The event that characterizes the change.
     */
    public void valueChanged(TreeSelectionEvent event) {
        TreePath path = event.getPath();

        Object[] elements = path.getPath();
        // Length 1 is the root alone, which has no name to look up.
        if (elements.length > 1) {
            String filter = null;

            int elementCount = elements.length;
            try {
                // Skips element 0, the root, and composes the rest in the context's own name
                // syntax; for example root, "a", "b" gives "a.b" in the kernel's registry.
                Name jndiName = m_context.getNameParser("").parse("");
                for (int i = 1; i < elementCount; i++) {
                    jndiName.add(elements[i].toString());
                }
                filter = jndiName.toString();
                putClientProperty("$TITLE$", '[' + filter + ']');

                Context context = m_context;
                // The lookup is relative to the browser's own context, never to the context of the
                // parent node.
                Object object = context.lookup(filter);

                // object
                m_sheetModel.removeAllProperties(m_bindingLabel);
                m_sheetModel.removeAllProperties(m_attributesLabel);

                String name = filter;
                SwingProperty nameProperty =
 new SwingProperty("Name", name, "The JNDI object name");
                m_sheetModel.addProperty(nameProperty, m_bindingLabel);

                String objectClass = object.getClass().getName();
                SwingProperty classProperty =
 new SwingProperty("Class", objectClass,
                   "The JNDI object class");
                m_sheetModel.addProperty(classProperty, m_bindingLabel);

                // proxy information
                Class[] interfaces = object.getClass().getInterfaces();
                boolean proxy     = Proxy.isProxyClass(object.getClass());

                Map invocationMappings = null;
                if (proxy) {
                    Proxy proxied = (Proxy)object;

                    InvocationHandler invocationHandler;
                    invocationHandler = Proxy.getInvocationHandler(proxied);
                    SwingProperty proxyProperty =
 new SwingProperty("Proxy", new Boolean(proxy),
                   "Flag indicating whether or not the object is a Proxy");
                    m_sheetModel.addProperty(proxyProperty, m_bindingLabel);

                    SwingProperty handlerProperty =
 new SwingProperty("Invocation Handler",
                   invocationHandler.getClass().getName());
                    m_sheetModel.addProperty(handlerProperty, m_bindingLabel);

                    if (invocationHandler instanceof PolymorphicInvocationHandler) {
                        PolymorphicInvocationHandler polymorphic =
 (PolymorphicInvocationHandler)invocationHandler;

                        // For a polymorphic handler, the mappings give the object serving each
                        // interface.
                        invocationMappings =
 polymorphic.getInvocationMappings();
                    }
                }

                // interfaces
                if (interfaces != null && interfaces.length > 0) {
                    for (int i = 0; i < interfaces.length; i++) {
                        SwingProperty interfaceProperty = null;
                        if (proxy && invocationMappings != null) {
                            Class interfaceClass = interfaces[i];
                            String interfaceName = interfaceClass.getName();
                            Object interfaceObject = invocationMappings.get(interfaceClass);
                            // This assumes every interface of the proxy has a mapping; a missing
                            // key makes get() return null and this line throw.
                            objectClass = interfaceObject.getClass().getName();
                            interfaceProperty =
 new SwingProperty("Interface " + i +
                   " [" + interfaceName + ']',
                   objectClass,
                   "Interface implemented by the proxied object");
                        }
                        else {
                            // Non-proxy objects show the object's own class as the value for every
                            // interface.
                            interfaceProperty =
 new SwingProperty("Interface " + i +
                   " [" + interfaces[i].getName() + ']',
                   objectClass,
                   "Interface implemented by the JNDI object");
                        }
                        m_sheetModel.addProperty(interfaceProperty, m_bindingLabel);
                    }
                }

                // get the attributes
                if (context instanceof DirContext) {
                    DirContext         dirCtx = (DirContext)context;
                    Attributes         attrs = dirCtx.getAttributes(filter);
                    NamingEnumeration  enumAttr = attrs.getAll();
                    while (enumAttr.hasMore()) {
                        Attribute      attr = (Attribute)enumAttr.next();
                        Object         value = attr.get();
                        if (value instanceof String) {
                            String str = (String)value;
                            if (str.length() == 0) {
                                // Empty string values are shown as a single space, presumably so
                                // the property sheet still renders a visible cell.
                                value = " ";
                            }
                        }
                        SwingProperty attrProperty =
 new SwingProperty(attr.getID(), value);
                        m_sheetModel.addProperty(attrProperty, m_attributesLabel);
                    }
                }
            } catch (OperationNotSupportedException e) {
                // The context keeps no attributes: the binding alone is shown.
            } catch (NamingException e) {
                // Any other NamingException, including one from getAttributes, is reported as the
                // object having been removed.
                String message =
 "The object '" + filter + "' is no longer in JNDI";
                JOptionPane.showMessageDialog(this, message, "Object Removed",
				   JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else {
            // The root has no binding or attributes of its own to show.
            m_sheetModel.removeAllProperties(m_bindingLabel);
            m_sheetModel.removeAllProperties(m_attributesLabel);
            putClientProperty("$TITLE$", null);
        }
    }

    //==============================================================================
    // Inner Classes
    //==============================================================================

    /**
     * The refresh action class.
     */
    static class RefreshAction
        extends    AbstractAction {
        
        /** The JNDI browser. */
        private final JNDIBrowser browser;
        
        public RefreshAction(JNDIBrowser browser) {
            super("refresh");
            this.browser = browser;
        }

        public void actionPerformed(ActionEvent event) {
            browser.refresh();
        }
        
    } // class:RefreshAction
    
    //==============================================================================
    // NamespaceChangeListener Methods
    //==============================================================================

    public void objectAdded(NamingEvent event) {
        // Every namespace change, and every exception event, rebuilds the whole tree, on the event
        // thread: the events come on the thread that changed the namespace.
        SwingUtilities.invokeLater(m_refresher);
    }

    public void objectRemoved(NamingEvent event) {
        SwingUtilities.invokeLater(m_refresher);
    }

    public void objectRenamed(NamingEvent event) {
        SwingUtilities.invokeLater(m_refresher);
    }

    public void namingExceptionThrown(NamingExceptionEvent event) {
        SwingUtilities.invokeLater(m_refresher);
    }

    //==============================================================================
    // Overrides of Object Methods
    //==============================================================================

    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        return getClass().getName();
    }

} // class:JNDIBrowser
