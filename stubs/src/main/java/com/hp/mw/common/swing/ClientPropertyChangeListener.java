/*
 * Stand-in for the absent maker's library class ClientPropertyChangeListener, written from its
 * callers in this project: applies a component's $TITLE$, $STATUS$ and $ACTIONS$ client
 * properties to the window that shows it.
 */
package com.hp.mw.common.swing;

import java.awt.Dialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * $TITLE$ is appended to the window's title as it was when this listener was made (null restores
 * it); $STATUS$ goes to the window's status bar (null clears it); $ACTIONS$ (Action[]) fill the
 * window's view toolbar. Status bar and toolbar are the ones AbstractSwingApplication keeps in the
 * root pane's client properties "$STATUS_BAR$" and "$TOOL_BAR$"; a window without them ignores
 * those two properties. The current values are applied at once; changes are applied on the event
 * thread, whichever thread made them.
 */
public class ClientPropertyChangeListener implements PropertyChangeListener {

    private final RootPaneContainer m_target;
    private final String m_title;
    private final String m_bundle;

    public ClientPropertyChangeListener(RootPaneContainer target, JComponent source) {
        this(target, source, null);
    }

    /** With a bundle, the actions are first labelled from it (see AbstractSwingApplication). */
    ClientPropertyChangeListener(RootPaneContainer target, JComponent source, String bundle) {
        m_target = target;
        m_title = target instanceof Frame ? ((Frame) target).getTitle()
            : target instanceof Dialog ? ((Dialog) target).getTitle() : ((JInternalFrame) target).getTitle();
        m_bundle = bundle;
        String[] names = { "$TITLE$", "$STATUS$", "$ACTIONS$" };
        for (int i = 0; i < names.length; i++)
            if (source.getClientProperty(names[i]) != null)
                apply(names[i], source.getClientProperty(names[i]));
    }

    public void propertyChange(final PropertyChangeEvent event) {
        if (SwingUtilities.isEventDispatchThread())
            apply(event.getPropertyName(), event.getNewValue());
        else
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    apply(event.getPropertyName(), event.getNewValue());
                }
            });
    }

    private void apply(String name, Object value) {
        if ("$TITLE$".equals(name)) {
            String title = value == null ? m_title : m_title + " " + value;
            if (m_target instanceof Frame)
                ((Frame) m_target).setTitle(title);
            else if (m_target instanceof Dialog)
                ((Dialog) m_target).setTitle(title);
            else
                ((JInternalFrame) m_target).setTitle(title);
        } else if ("$STATUS$".equals(name)) {
            JLabel status = (JLabel) m_target.getRootPane().getClientProperty("$STATUS_BAR$");
            if (status != null)
                status.setText(value == null ? " " : value.toString());
        } else if ("$ACTIONS$".equals(name)) {
            JToolBar toolBar = (JToolBar) m_target.getRootPane().getClientProperty("$TOOL_BAR$");
            if (toolBar != null) {
                toolBar.removeAll();
                Action[] actions = value == null ? new Action[0] : (Action[]) value;
                for (int i = 0; i < actions.length; i++) {
                    if (m_bundle != null)
                        SwingResourceManager.configureAction(m_bundle, actions[i]);
                    toolBar.add(actions[i]);
                }
                toolBar.setVisible(actions.length > 0);
                toolBar.revalidate();
                toolBar.repaint();
            }
        }
    }
}
