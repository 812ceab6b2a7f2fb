/*
 * Stand-in for the absent maker's library class SwingUtils, written from its callers in this
 * project: finds components in a container tree.
 */
package com.hp.mw.common.swing;

import java.awt.Component;
import java.awt.Container;

public class SwingUtils {

    /** Returns the first component of the type, depth first with the root included, or null. */
    public static Component findChild(Container root, Class type) {
        if (type.isInstance(root))
            return root;
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component found = children[i] instanceof Container ? findChild((Container) children[i], type)
                : type.isInstance(children[i]) ? children[i] : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
