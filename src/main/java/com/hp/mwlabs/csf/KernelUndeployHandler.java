/*
 * Removes the Service and Partition elements named in a descriptor document from a kernel
 * configuration document. For each element child of the descriptor root, the dotted name attribute
 * must resolve in the target both to an existing parent and to the element itself. That element is
 * then removed from the parent. Each kind of failure carries its own code and is stored for
 * getException and rethrown, and getModified reports whether at least one element was removed.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mwlabs.common.lang.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>KernelUndeployHandler</code> class represents a
 * <code>ConfigurationModifier</code> that can be used to undeploy a CSF kernel
 * configuration description from a CSF kernel configuration.
 *
 */
class KernelUndeployHandler implements ConfigurationModifier {

    // Private Constants -------------------------------------------------------

    // Errors are reported under the deploy handler's class name.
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
     * Constructs a new <code>KernelUndeployHandler</code>.
     *
     * @param descriptor
     * The CSF kernel descriptor to undeploy from the CSF kernel configuration.
     */
    public KernelUndeployHandler(Document descriptor) {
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
            // A configuration without a root gets an empty Kernel root; nothing can then be found
            // below it, so removal fails with code 910 or 911.
            if (target.getDocumentElement() == null) {
                target.appendChild(target.createElement("Kernel"));
            }

            NodeList children =
                m_descriptor.getDocumentElement().getChildNodes();
            // Counts all child nodes, text included, so only a root with no children at all fails
            // with code 914; a root holding only text passes and removes nothing.
            if (children.getLength() == 0) {
                throw new ConfigurationException(CLASS, 914);
            }

            for (int i=0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element source = (Element) child;
                    String nodeName = source.getTagName();
                    if (! ( nodeName.equalsIgnoreCase("Service")
                         || nodeName.equalsIgnoreCase("Partition") )) {
                        throw new ConfigurationException(CLASS, 912, nodeName);
                    }
                    String name = source.getAttribute("name");
                    String parentName = KernelUtils.getFullParentName(name);
                    // A name with no dot, or whose only dot comes first as in ".Cache", has an
                    // empty parent path and fails with code 915.
                    if (StringUtils.isEmpty(parentName)) {
                        throw new ConfigurationException(CLASS, 915, name);
                    }
                    Node parent = KernelUtils.findServiceElement(target,
                        parentName);
                    if (parent == null) {
                        throw new ConfigurationException(CLASS, 910,
                            name, parentName);
                    }
                    // Looked up by the full name; the element must exist, otherwise the undeploy
                    // fails with code 911.
                    Element target_child = KernelUtils.findServiceElement(target,
                        name);
                    if (target_child == null) {
                        throw new ConfigurationException(CLASS, 911,
                            name);
                    }
                    // The element found by its full name is a child of the element found for its
                    // parent path, because both lookups follow the same first matching child at
                    // each level.
                    parent.removeChild(target_child);
                    m_modified = true;
                }
            }
        } catch (ConfigurationException exception) {
            // Removals done before a failing element stay applied.
            throw (m_exception = exception);
        } catch (Throwable throwable) {
            // Any other failure is wrapped with code 913.
            throw ( m_exception =
                    new ConfigurationException(CLASS, 913, throwable) );
        }

        return m_modified;
    }

}
