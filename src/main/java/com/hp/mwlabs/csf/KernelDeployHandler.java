/*
 * Merges the Service and Partition elements of a descriptor document into a kernel configuration
 * document. modifyConfiguration walks the element children of the descriptor root, and each one's
 * dotted name attribute locates an existing parent through KernelUtils. A copy of the element,
 * renamed to the last segment of that name, then replaces the element of the same full name or is
 * appended to the parent. Any failure is kept for getException and rethrown, and getModified
 * reports whether at least one element was placed.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>KernelDeployHandler</code> class represents a
 * <code>ConfigurationModifier</code> that can be used to deploy a CSF kernel
 * configuration description into a CSF kernel configuration.
 *
 */
class KernelDeployHandler implements ConfigurationModifier {

    // Private Constants -------------------------------------------------------

    private static final String CLASS = KernelDeployHandler.class.getName();

    // Private Members ---------------------------------------------------------

    /**
     * The CSF kernel configuration description.
     */
    private Document m_descriptor;

    /**
     * The configuration modification exception (if any).
     */
    private ConfigurationException m_exception;

    /**
     * The modification status of the configuration.
     */
    private boolean m_modified;

    // Constructors ------------------------------------------------------------

    /**
     * Constructs a new <code>KernelDeployHandler</code>.
     *
     * @param descriptor
     * The CSF kernel descriptor to deploy into the CSF kernel configuration.
     */
    public KernelDeployHandler(Document descriptor) {
        m_descriptor = descriptor;
        m_exception = null;
        m_modified = false;
    }

    // Public Methods ----------------------------------------------------------

    public ConfigurationException getException() {
        return m_exception;
    }

    public boolean getModified() {
        return m_modified;
    }

    public boolean modifyConfiguration(Configuration configuration)
        throws ConfigurationException {

        try {
            Document target = configuration.getDocument();
            // An empty configuration gets a Kernel root, so the name lookups below have an element
            // to start from.
            if (target.getDocumentElement() == null) {
                target.appendChild(target.createElement("Kernel"));
            }

            NodeList children =
                m_descriptor.getDocumentElement().getChildNodes();
            for (int i=0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element source = (Element) child;
                    String nodeName = source.getTagName();
                    // Tag names are compared ignoring case; any other element stops the deploy
                    // with code 901.
                    if (! (nodeName.equalsIgnoreCase("Service")
                          || nodeName.equalsIgnoreCase("Partition"))) {
                        throw new ConfigurationException(CLASS, 901, nodeName);
                    }
                    String name = source.getAttribute("name");
                    // Example: "Kernel.Naming.Cache" needs an existing "Kernel.Naming"; a name
                    // without a dot has an empty parent path, which finds nothing and fails with
                    // code 900.
                    Node parent = KernelUtils.findServiceElement
                        (target, KernelUtils.getFullParentName(name));
                    if (parent == null) {
                        throw new ConfigurationException(CLASS, 900, name);
                    }
                    // Renames the descriptor's own element in place before copying, so the
                    // descriptor keeps the short name afterwards.
                    source.setAttribute("name",
                        KernelUtils.getSimpleChildName(name));
                    // The copy is deep and belongs to the target document, so it can be inserted
                    // there together with its nested elements.
                    Element target_child = (Element) DomUtils.cloneNode
                        (target, source, true);
                    // Looked up by the full name, so deploying the same name again replaces the
                    // old element instead of adding a second one.
                    Element target_sibling = KernelUtils.findServiceElement
                        (target, name);
                    if (target_sibling != null) {
                        parent.replaceChild(target_child, target_sibling);
                    } else {
                        parent.appendChild(target_child);
                    }
                    m_modified = true;
                }
            }
        } catch (ConfigurationException exception) {
            // Elements placed before a failing one stay in the target; the exception is stored and
            // then rethrown.
            throw (m_exception = exception);
        } catch (Throwable throwable) {
            // Any other failure, such as a DOM runtime error, is wrapped with code 902.
            throw ( m_exception =
                    new ConfigurationException(CLASS, 902, throwable) );
        }

        return m_modified;
    }

}
