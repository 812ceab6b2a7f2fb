/*
 * Resolves dotted names such as "Kernel.Naming.Cache" to nested Service and Partition elements of
 * a kernel DOM, and splits such names into a parent path and a last segment. The deploy and
 * undeploy handlers use the two name splitters to find where an element belongs, and
 * findServiceElement to locate parents and existing elements. parseName supplies the tokens for
 * that lookup.
 */
package com.hp.mwlabs.csf;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>KernelUtils</code> class represents a mechanism for manipulating
 * related CSF kernel objects in their DOM representations.
 *
 */
class KernelUtils {

    // Private Constructor -----------------------------------------------------

    /**
     * Private constructor to prevent this class from being instantiated.
     */
    private KernelUtils() {
    }

    // Package Methods ---------------------------------------------------------

    static
    String getFullParentName(String name) {
        // Example: "a.b.c" gives "a.b"; "abc" and ".abc" give an empty string, because the last
        // dot is missing or comes first.
        int index = name.lastIndexOf('.');
        String parent;
        if (index <= 0) {
            parent = "";
        } else {
            parent = name.substring(0, index);
        }
        return parent;
    }

    static
    String getSimpleChildName(String name) {
        int length = name.length();
        // Examples: "a.b.c" gives "c", "abc" gives itself, and "a.b." gives an empty string.
        int index = name.lastIndexOf('.');
        String child;
        if (index < 0) {
            child = name;
        } else if ((index+1) >= length) {
            child = "";
        } else {
            child = name.substring(index+1);
        }
        return child;
    }

    static
    String[] parseName(String name) {
        // Empty segments are skipped: "a..b" yields {"a", "b"}, and an empty name yields no
        // tokens.
        StringTokenizer tokens = new StringTokenizer
            (name, ".", false);
        String[] result = new String[tokens.countTokens()];
        for (int i=0; i < result.length; i++) {
            result[i] = tokens.nextToken();
        }
        return result;
    }

    static
    Element findServiceElement(Document document, String name) {
        String[] tokens = parseName(name);
        // The first token stands for the document root and is never compared; nodes holds {parent,
        // current} as the search goes deeper.
        Element[] nodes = new Element[] {
            null,
            document.getDocumentElement()
        };
        Element result;
        // A single-segment name resolves to the root; zero tokens go to the recursive call, which
        // returns false, so the result is null.
        if (tokens.length == 1) {
            result = nodes[1];
        } else {
            if (findServiceElement(nodes, tokens, 1)) {
                result = nodes[1];
            } else {
                result = null;
            }
        }
        return result;
    }

    static
    boolean findServiceElement(Element[] nodes, String[] tokens,
        int index) {

        // Reached only when there is no token left at this index, as for an empty name; a match on
        // the last token returns before it gets here.
        if (index >= tokens.length) {
            return false;
        }

        String token = tokens[index];
        Element parent = nodes[1];
        boolean found = false;

        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                String nodeName = element.getTagName();
                // Tag names match ignoring case, but the name attribute must equal the token
                // exactly.
                if ( (nodeName.equalsIgnoreCase("Service")
                        || nodeName.equalsIgnoreCase("Partition"))
                    && element.getAttribute("name").equals(token)
                ) {
                    // Records the matched element as the new current node, and its container as
                    // the parent, before going deeper.
                    nodes[0] = parent;
                    nodes[1] = element;
                    if (index == (tokens.length-1)) {
                        found = true;
                    } else {
                        found = findServiceElement(nodes, tokens, index+1);
                    }
                    // Only the first matching child is followed; if the deeper search fails, later
                    // siblings with the same name are not tried.
                    break;
                }
            }
        }

        return found;
    }

}
