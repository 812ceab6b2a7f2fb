/*
 * Stand-in for the absent maker's library class SwingResourceManager, written from its callers in
 * this project: makes Swing components, icons and fonts from resource bundles.
 */
package com.hp.mw.common.swing;

import com.hp.mw.common.util.ResourceManager;

import java.awt.Font;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListModel;

/**
 * Keys, in the bundle passed as "bundle" (a missing text falls back to the name):
 * <pre>
 *   component.&lt;name&gt;.class     class of createComponent's component (public no-arg constructor)
 *   label.&lt;name&gt;.text, .tooltip, .icon
 *   textfield.&lt;name&gt;.columns (default 20), .tooltip
 *   list.&lt;name&gt;.rows (visible rows, default 8), .tooltip
 *   button.&lt;name&gt;.text (default: the action's name), .tooltip, .icon
 *   font.&lt;name&gt;                 a font in java.awt.Font.decode form, e.g. Monospaced-PLAIN-12
 *   action.&lt;name&gt;.label, .tooltip, .icon    an action named &lt;name&gt; (see AbstractSwingApplication)
 * </pre>
 * An icon value is a class path resource relative to the bundle's package, or absolute when it
 * starts with "/".
 */
public class SwingResourceManager {

    /**
     * Makes the component named by component.&lt;name&gt;.class. When it publishes actions in its
     * "$ACTIONS$" client property, they are labelled from the bundle and offered in a popup menu.
     * The application's action map is not needed for that.
     */
    public static JComponent createComponent(String bundle, String name, ActionMap actionManager) throws Exception {
        JComponent component = (JComponent) newInstance(ResourceManager.getString(bundle, "component." + name + ".class"));
        Action[] actions = (Action[]) component.getClientProperty("$ACTIONS$");
        if (actions != null) {
            JPopupMenu popup = new JPopupMenu();
            for (int i = 0; i < actions.length; i++) {
                configureAction(bundle, actions[i]);
                popup.add(actions[i]);
            }
            component.setComponentPopupMenu(popup);
        }
        return component;
    }

    public static JLabel createLabel(String bundle, String name) {
        JLabel label = new JLabel(ResourceManager.getString(bundle, "label." + name + ".text", name));
        label.setIcon(getIcon(bundle, ResourceManager.getString(bundle, "label." + name + ".icon")));
        label.setToolTipText(ResourceManager.getString(bundle, "label." + name + ".tooltip"));
        return label;
    }

    public static JTextField createTextField(String bundle, String name) {
        JTextField field = new JTextField(ResourceManager.getInteger(bundle, "textfield." + name + ".columns", 20));
        field.setToolTipText(ResourceManager.getString(bundle, "textfield." + name + ".tooltip"));
        return field;
    }

    public static JList createList(String bundle, String name, ListModel model) {
        JList list = new JList(model);
        list.setVisibleRowCount(ResourceManager.getInteger(bundle, "list." + name + ".rows", 8));
        list.setToolTipText(ResourceManager.getString(bundle, "list." + name + ".tooltip"));
        return list;
    }

    /** The button stays attached to the action (enabled state included). */
    public static AbstractButton createButton(String bundle, String name, Action action) {
        JButton button = new JButton(action);
        button.setText(ResourceManager.getString(bundle, "button." + name + ".text", (String) action.getValue(Action.NAME)));
        button.setIcon(getIcon(bundle, ResourceManager.getString(bundle, "button." + name + ".icon")));
        button.setToolTipText(ResourceManager.getString(bundle, "button." + name + ".tooltip"));
        return button;
    }

    /** Returns the icon at the resource path, or null when the path is null or not found. */
    public static ImageIcon getIcon(String bundle, String path) {
        URL url = getResource(bundle, path);
        return url == null ? null : new ImageIcon(url);
    }

    /** Returns the font of font.&lt;name&gt;, or null when the key is missing. */
    public static Font getFont(String bundle, String name) {
        String font = ResourceManager.getString(bundle, "font." + name);
        return font == null ? null : Font.decode(font);
    }

    /** Resolves a resource path against the bundle's package; null for a null path. */
    static URL getResource(String bundle, String path) {
        if (path == null)
            return null;
        String name = path.startsWith("/") ? path.substring(1)
            : bundle.substring(0, bundle.lastIndexOf('.') + 1).replace('.', '/') + path;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(name);
        return url != null ? url : SwingResourceManager.class.getClassLoader().getResource(name);
    }

    static Object newInstance(String className) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, true, loader != null ? loader : SwingResourceManager.class.getClassLoader())
            .getDeclaredConstructor().newInstance();
    }

    /**
     * Gives the action its label, tool tip and icon from action.&lt;key&gt;.*, the key being the
     * action's first name (kept as its ACTION_COMMAND_KEY, so this may be repeated); returns the key.
     */
    static String configureAction(String bundle, Action action) {
        String key = (String) action.getValue(Action.ACTION_COMMAND_KEY);
        if (key == null) {
            key = (String) action.getValue(Action.NAME);
            action.putValue(Action.ACTION_COMMAND_KEY, key);
        }
        action.putValue(Action.NAME, ResourceManager.getString(bundle, "action." + key + ".label", key));
        action.putValue(Action.SHORT_DESCRIPTION, ResourceManager.getString(bundle, "action." + key + ".tooltip"));
        action.putValue(Action.SMALL_ICON, getIcon(bundle, ResourceManager.getString(bundle, "action." + key + ".icon")));
        return key;
    }
}
