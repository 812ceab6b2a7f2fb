/*
 * Stand-in for the absent maker's library class AbstractSwingApplication, written from its callers
 * in this project: builds a Swing program's frames, menus, toolbars, status bars and dialogs from
 * its resource bundle.
 */
package com.hp.mw.common.swing;

import com.hp.mw.common.lang.AbstractApplication;
import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The user interface is described in the bundle named by {@link #getResourceBundleBaseName()}.
 * Keys (lists are comma separated):
 * <pre>
 *   application.frames     the views execute() opens; the first is the primary frame (default mdimain)
 *   view.&lt;v&gt;.title       title of the window of view v (frame, internal frame or dialog)
 *   view.&lt;v&gt;.content     class of its content (public no-arg constructor); a javax.swing.JDesktopPane
 *                          as the primary frame's content makes every other view an internal frame in it
 *   view.&lt;v&gt;.page        instead of a content class: a page shown read-only (HTML allowed), a resource
 *                          path as for icons
 *   view.&lt;v&gt;.size        initial size "width,height"; without it the window is packed
 *   view.&lt;v&gt;.menus       frames only: the menus of the menu bar
 *   view.&lt;v&gt;.toolbar     global actions on the window's toolbar
 *   menu.&lt;m&gt;.label       text of menu m
 *   menu.&lt;m&gt;.items       its actions by name; "-" is a separator
 *   action.&lt;a&gt;.label, action.&lt;a&gt;.tooltip, action.&lt;a&gt;.icon
 *                          the action named a: each of createGlobalActions(), "exit" (closes the
 *                          primary frame) and the views' $ACTIONS$
 * </pre>
 * plus the keys of {@link SwingResourceManager} (icons are class path resources relative to the
 * bundle's package, or absolute with a leading "/").
 * <p>
 * A view in a frame or internal frame shows a toolbar (the global actions of view.v.toolbar, then
 * the content's $ACTIONS$), the content and a status bar (the content's $STATUS$; the primary
 * frame's also shows the ApplicationEvents dispatched by ApplicationEventDispatcher). The content's
 * $TITLE$ is appended to the window's title. A {@link ClientPropertyChangeListener} does this; it is
 * kept in the content's "$CHANGE_LISTENER$" client property. A dialog view shows its content only.
 * Closing the primary frame calls handleFrameDestroyed and then ends the program (System.exit(0)).
 */
public abstract class AbstractSwingApplication extends AbstractApplication {

    private final ActionMap m_actions = new ActionMap();
    /** Open frames and internal frames by view name. */
    private final Hashtable m_views = new Hashtable();
    private JFrame m_primaryFrame;
    private JDesktopPane m_desktop;

    protected AbstractSwingApplication(String[] args) throws ApplicationException {
        super(args);
    }

    /**
     * Makes the actions and opens the views of application.frames, on the event thread; returns
     * when they are shown.
     */
    public void execute() throws ApplicationException {
        Runnable builder = new Runnable() {
            public void run() {
                Action[] actions = createGlobalActions();
                for (int i = 0; i < actions.length; i++)
                    register(actions[i]);
                register(new AbstractAction("exit") {
                    public void actionPerformed(ActionEvent event) {
                        m_primaryFrame.dispose();
                    }
                });
                String[] frames = getList("application.frames", "mdimain");
                for (int i = 0; i < frames.length; i++)
                    openView(frames[i]);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            builder.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(builder);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw (RuntimeException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The application's actions by name. */
    protected Action[] createGlobalActions() {
        return new Action[0];
    }

    protected void handleFrameCreated(JFrame frame) {
    }

    protected void handleFrameDestroyed(JFrame frame) {
    }

    protected void handleInternalFrameCreated(JInternalFrame frame) {
    }

    protected void handleInternalFrameDestroyed(JInternalFrame frame) {
    }

    protected void handleDialogCreated(JDialog dialog) {
    }

    protected void handleDialogDestroyed(JDialog dialog) {
    }

    /** The global actions, each under the name it was created with. */
    protected ActionMap getActionManager() {
        return m_actions;
    }

    public JFrame getPrimaryFrame() {
        return m_primaryFrame;
    }

    /** The first component of the type in the open view's window, or null if the view is closed. */
    public Object getClientOf(String view, Class type) {
        RootPaneContainer window = (RootPaneContainer) m_views.get(view);
        return window == null ? null : SwingUtils.findChild(window.getContentPane(), type);
    }

    /**
     * Makes the modal dialog of the view (not yet shown) and calls handleDialogCreated; closing it
     * calls handleDialogDestroyed.
     */
    public JDialog createDialog(String name, JFrame owner) {
        final JDialog dialog = new JDialog(owner, ResourceManager.getString(getResourceBundleBaseName(), "view." + name + ".title", name), true);
        dialog.setName(name);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JComponent content = createContent(name);
        if (content != null)
            dialog.getContentPane().add(content, BorderLayout.CENTER);
        setSize(dialog, name);
        dialog.setLocationRelativeTo(owner);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent event) {
                handleDialogDestroyed(dialog);
            }
        });
        handleDialogCreated(dialog);
        return dialog;
    }

    /** Brings an open view to the front, or opens it in a frame or, under a desktop, an internal frame. */
    private void openView(final String name) {
        Object open = m_views.get(name);
        if (open instanceof JInternalFrame) {
            ((JInternalFrame) open).moveToFront();
            return;
        }
        if (open != null) {
            ((JFrame) open).toFront();
            return;
        }
        JComponent content = createContent(name);
        String title = ResourceManager.getString(getResourceBundleBaseName(), "view." + name + ".title", name);
        if (m_desktop != null) {
            final JInternalFrame frame = new JInternalFrame(title, true, true, true, true);
            frame.setName(name);
            frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
            layoutView(frame, name, content);
            int offset = 24 * (m_desktop.getAllFrames().length % 10);
            frame.setLocation(offset, offset);
            frame.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameClosed(InternalFrameEvent event) {
                    m_views.remove(name);
                    handleInternalFrameDestroyed(frame);
                }
            });
            handleInternalFrameCreated(frame);
            m_views.put(name, frame);
            m_desktop.add(frame);
            frame.setVisible(true);
            try {
                frame.setSelected(true);
            } catch (PropertyVetoException e) {
            }
            return;
        }
        final JFrame frame = new JFrame(title);
        frame.setName(name);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setJMenuBar(createMenuBar(name));
        layoutView(frame, name, content);
        final boolean primary = m_primaryFrame == null;
        if (primary) {
            m_primaryFrame = frame;
            if (content instanceof JDesktopPane)
                m_desktop = (JDesktopPane) content;
            final JLabel status = (JLabel) frame.getRootPane().getClientProperty("$STATUS_BAR$");
            ApplicationEventDispatcher.sharedInstance().addApplicationEventListener(new ApplicationEventDispatcher.Listener() {
                public void handleApplicationEvent(final ApplicationEvent event) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            status.setText(event.getMessage());
                        }
                    });
                }
            });
        }
        frame.setLocationByPlatform(true);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent event) {
                m_views.remove(name);
                handleFrameDestroyed(frame);
                if (primary)
                    System.exit(0);
            }
        });
        handleFrameCreated(frame);
        m_views.put(name, frame);
        frame.setVisible(true);
    }

    /** Toolbars, content and status bar of a view's window; the listener for its client properties. */
    private void layoutView(RootPaneContainer window, String name, JComponent content) {
        JToolBar global = new JToolBar();
        String[] names = getList("view." + name + ".toolbar", null);
        for (int i = 0; i < names.length; i++)
            global.add(getAction(names[i]));
        global.setVisible(names.length > 0);
        JToolBar local = new JToolBar();
        local.setVisible(false);
        global.setFloatable(false);
        local.setFloatable(false);
        JPanel bars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bars.add(global);
        bars.add(local);

        JLabel status = new JLabel(" ");
        status.setBorder(BorderFactory.createLoweredBevelBorder());
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(bars, BorderLayout.NORTH);
        if (content != null)
            panel.add(content, BorderLayout.CENTER);
        panel.add(status, BorderLayout.SOUTH);
        window.setContentPane(panel);
        window.getRootPane().putClientProperty("$TOOL_BAR$", local);
        window.getRootPane().putClientProperty("$STATUS_BAR$", status);

        if (content != null) {
            ClientPropertyChangeListener listener = new ClientPropertyChangeListener(window, content, getResourceBundleBaseName());
            content.putClientProperty("$CHANGE_LISTENER$", listener);
            content.addPropertyChangeListener(listener);
        }
        setSize(window, name);
    }

    private JComponent createContent(String name) {
        String base = getResourceBundleBaseName();
        try {
            String page = ResourceManager.getString(base, "view." + name + ".page");
            if (page != null) {
                JEditorPane pane = new JEditorPane(SwingResourceManager.getResource(base, page));
                pane.setEditable(false);
                return new JScrollPane(pane);
            }
            String type = ResourceManager.getString(base, "view." + name + ".content");
            return type == null ? null : (JComponent) SwingResourceManager.newInstance(type);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the content of view " + name, e);
        }
    }

    private JMenuBar createMenuBar(String name) {
        String[] menus = getList("view." + name + ".menus", null);
        if (menus.length == 0)
            return null;
        JMenuBar bar = new JMenuBar();
        for (int i = 0; i < menus.length; i++) {
            JMenu menu = new JMenu(ResourceManager.getString(getResourceBundleBaseName(), "menu." + menus[i] + ".label", menus[i]));
            String[] items = getList("menu." + menus[i] + ".items", null);
            for (int j = 0; j < items.length; j++)
                if (items[j].equals("-"))
                    menu.addSeparator();
                else
                    menu.add(getAction(items[j]));
            bar.add(menu);
        }
        return bar;
    }

    private void setSize(RootPaneContainer window, String name) {
        String[] size = getList("view." + name + ".size", null);
        if (size.length == 2)
            ((java.awt.Component) window).setSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        else if (window instanceof Window)
            ((Window) window).pack();
        else
            ((JInternalFrame) window).pack();
    }

    private void register(Action action) {
        m_actions.put(SwingResourceManager.configureAction(getResourceBundleBaseName(), action), action);
    }

    private Action getAction(String name) {
        Action action = m_actions.get(name);
        if (action == null)
            throw new IllegalArgumentException("No action named " + name);
        return action;
    }

    private String[] getList(String key, String defaultValue) {
        String value = ResourceManager.getString(getResourceBundleBaseName(), key, defaultValue);
        return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    /**
     * Opens a view: with frame true (the default) in a frame or internal frame, brought to the
     * front if already open; with frame false as a modal dialog owned by the primary frame.
     */
    public static class ViewAction extends AbstractAction {

        private final AbstractSwingApplication m_application;
        private final String m_view;
        private final boolean m_frame;

        public ViewAction(AbstractSwingApplication application, String view) {
            this(application, view, true);
        }

        public ViewAction(AbstractSwingApplication application, String view, boolean frame) {
            super(view);
            m_application = application;
            m_view = view;
            m_frame = frame;
        }

        public void actionPerformed(ActionEvent event) {
            if (m_frame)
                m_application.openView(m_view);
            else
                m_application.createDialog(m_view, m_application.getPrimaryFrame()).setVisible(true);
        }
    }
}
