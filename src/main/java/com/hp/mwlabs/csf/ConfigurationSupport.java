/*
 * Keeps a current and a previous XML configuration behind one reader-writer lock, and reads and
 * writes their attributes by XPath. update(Configuration) adopts a new configuration when its
 * timestamp differs, forces its root element to the tag given at construction, and moves the old
 * one to the previous slot. update() instead keeps the current one as previous and continues on a
 * clone. The getAttribute overloads read trimmed attribute text and convert it with the static
 * string helpers, while hasChanged compares the same attribute between previous and current.
 * persist hands this object to the manager as a modifier and feeds the returned configuration back
 * through update.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationManager;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mwlabs.common.util.ReaderWriterLock;

import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationSupport implements ConfigurationModifier {
    /**
     * The qualified name of this class.
     **/
    private static final String CLASS = ConfigurationSupport.class.getName();

    /**
     * Supplies clones of the current configuration in update() and receives this object as
     * modifier in persist.
     */
    private ConfigurationManager m_mgr;
    /**
     * Configuration that all reads and writes go to. While it is null, getElement returns null and
     * the getAttribute overloads return their defaults.
     */
    private Configuration        m_curr;
    /**
     * Configuration that was current before the last adoption or clone. hasChanged compares
     * against it and revert swaps it back in.
     */
    private Configuration        m_last;

    /**
     * Tag that the root element of each document adopted through update(Configuration) is forced
     * to have.
     */
    private String               m_tag;

    /**
     * Guards m_curr, m_last and the documents they hold. The accessors release it in finally
     * blocks, and the lock methods further down let a caller hold it across several calls.
     */
    private ReaderWriterLock     m_lock = new ReaderWriterLock();

    public ConfigurationSupport(ConfigurationManager mgr, Configuration conf, String tag) throws ConfigurationException {
        m_mgr  = mgr;
        m_tag  = tag;
        m_curr = null;
        m_last = null;
        // With a null conf nothing is adopted and both slots stay null.
        update(conf);
    }

    /**
     * Starts an edit: the current configuration becomes the previous one and work continues on a
     * manager-made clone, so later setAttribute calls show up in hasChanged and revert can drop
     * them. Does nothing while no configuration is held.
     */
    public void update() {
        try {
            m_lock.acquireWrite();
            if (m_curr != null) {
                m_last = m_curr;
                m_curr = m_mgr.cloneConfiguration(m_curr);
            }
        } finally {
            m_lock.release();
        }
    }

    /**
     * Returns true only when conf was adopted. A null conf, or one with the same timestamp as the
     * current one, leaves both slots untouched and returns false.
     */
    public boolean update(Configuration conf) throws ConfigurationException {
        boolean result = false;
        if (conf != null) {
            try {
                m_lock.acquireWrite();
                if (conf == null) {
                    if (m_curr != null) {
                        m_last = m_curr;
                        m_curr = m_mgr.cloneConfiguration(m_curr);
                        result = true;
                    }
                } else if (m_curr == null || conf.getTimestamp() != m_curr.getTimestamp()) {
                    // The incoming document is changed in place. A root with another tag is
                    // removed with all its content and an empty element named by m_tag is
                    // appended, and a document with no root gets that element too.
                    Document doc  = conf.getDocument();
                    Element  elem = doc.getDocumentElement();
                    if (elem != null && ! elem.getTagName().equals(m_tag)) {
                        doc.removeChild(elem);
                        elem = null;
                    }
                    if (elem == null) {
                        doc.appendChild(doc.createElement(m_tag));
                    }
                    // The replaced configuration, which is null on the first adoption, becomes the
                    // one revert and hasChanged use.
                    m_last = m_curr;
                    m_curr = conf;
                    result = true;
                }
            } finally {
                m_lock.release();
            }
        }
        return result;
    }

    /**
     * Swaps current and previous rather than discarding one, so a second revert restores the state
     * before the first. With no previous configuration it does nothing.
     */
    public void revert() {
        try {
            m_lock.acquireWrite();
            if (m_last != null) {
                Configuration tmp = m_last;
                m_last = m_curr;
                m_curr = tmp;
            }
        } finally {
            m_lock.release();
        }
    }

    /**
     * Returns the held object itself. The lock covers only the read of the field, not later use of
     * the returned configuration.
     */
    public Configuration getConfiguration() {
        try {
            m_lock.acquireRead();
            return m_curr;
        } finally {
            m_lock.release();
        }
    }

    /**
     * Returns the first node the XPath selects from the document node, as an element. Returns null
     * when conf is null, the document cannot be obtained, or nothing matches. With createIfNeeded,
     * a missing element is built step by step from the path split on slashes, so only plain name
     * paths are accepted for creation.
     */
    protected Element getElementImpl(Configuration conf, String nodeXPath, boolean createIfNeeded) {
        Element element;
        if (conf != null) {
            Document doc;
            try {
                doc = conf.getDocument();
            } catch (Throwable exception) {
                exception.printStackTrace();
                return null;
            }
            Node node = null;
            try {
                // An XPath that fails to evaluate is treated like one that matches nothing.
                node = XPathAPI.selectSingleNode(doc, nodeXPath);
            } catch (TransformerException exception) {
            }
            // A path selecting an attribute or text node is rejected rather than converted.
            if (node != null && node.getNodeType() != Node.ELEMENT_NODE)
                throw new IllegalArgumentException(nodeXPath);
            element = (Element)node;
            if (element == null && createIfNeeded) {
                Node cnode = null;
                // Axes and predicates cannot be turned into elements to create, so a null path or
                // one containing :: or [ throws IllegalArgumentException here.
                if (nodeXPath == null || nodeXPath.indexOf("::") != -1 || nodeXPath.indexOf("[") != -1)
                    throw new IllegalArgumentException(nodeXPath);
                cnode = doc;
                // Empty tokens are skipped, so a leading or doubled slash walks the same steps as
                // the plain relative form.
                StringTokenizer st = new StringTokenizer(nodeXPath, "/", false);
                while (st.hasMoreTokens()) {
                    String name = st.nextToken();
                    // Each step takes the first child element with that name, as the XPath does;
                    // missing steps are created under the current node, e.g. "cfg/log" on an
                    // empty root adds <log> under <cfg>.
                    Node child = cnode.getFirstChild();
                    while (child != null && (child.getNodeType() != Node.ELEMENT_NODE || !name.equals(child.getNodeName())))
                        child = child.getNextSibling();
                    // Once a step is created, every later step finds no child under the new
                    // element and is created too, so the returned element is the one named by the
                    // final step.
                    if (child == null) {
                        element = doc.createElement(name);
                        cnode.appendChild(element);
                        cnode = element;
                    } else {
                        cnode = child;
                    }
                }
            }
        } else {
            element = null;
        }
        return element;
    }

    /**
     * Returns the trimmed attribute value, or dflt when conf is null, the element is missing, or
     * the attribute is absent or blank. For example, a value of " 80 " yields "80".
     */
    protected String getAttributeImpl(Configuration conf, String nodeXPath, String name, String dflt) {
        String attr = dflt;
        if (conf != null) {
            Element element = getElementImpl(conf, nodeXPath, false);
            if (element != null) {
                String tmp = element.getAttribute(name);
                if (! isEmpty(tmp)) {
                    attr = tmp.trim();
                }
            }
        }
        return attr;
    }

    /**
     * Takes the write lock when create is set because the call may add elements to the document.
     */
    public Element getElement(String nodeXPath, boolean create) {
        try {
            if (create) {
                m_lock.acquireWrite();
            } else {
                m_lock.acquireRead();
            }
            return getElementImpl(m_curr, nodeXPath, create);
        } finally {
            m_lock.release();
        }
    }

    public String getAttribute(String nodeXPath, String name, String dflt) {
        try {
            m_lock.acquireRead();
            return getAttributeImpl(m_curr, nodeXPath, name, dflt);
        } finally {
            m_lock.release();
        }
    }

    /**
     * Reads with a null default, so a missing attribute and an unparsable one both reach strToInt
     * and end as dflt. For example, "abc" gives dflt.
     */
    public int getAttribute(String nodeXPath, String name, int dflt) {
        try {
            m_lock.acquireRead();
            String value = getAttributeImpl(m_curr, nodeXPath, name, null);
            return strToInt(value, dflt);
        } finally {
            m_lock.release();
        }
    }

    public boolean getAttribute(String nodeXPath, String name, boolean dflt) {
        try {
            m_lock.acquireRead();
            String value = getAttributeImpl(m_curr, nodeXPath, name, null);
            return strToBool(value, dflt);
        } finally {
            m_lock.release();
        }
    }

    /**
     * Same pattern as the int overload, parsing with Long.parseLong.
     */
    public final long getAttribute(String nodeXPath, String name, long dflt) {
        try {
            m_lock.acquireRead();
            String value = getAttributeImpl(m_curr, nodeXPath, name, null);
            return strToLong(value, dflt);
        } finally {
            m_lock.release();
        }
    }

    /**
     * A null or blank value removes the attribute and never creates the path. Any other value
     * creates missing elements first, so with root <cfg>, setAttribute("cfg/log", "level", "3")
     * adds <log level="3"/> under it.
     */
    public void setAttribute(String nodeXPath, String name, String value) {
        try {
            Element element;
            m_lock.acquireWrite();
            if (isEmpty(value)) {
                element = getElement(nodeXPath, false);
                if (element != null) {
                    element.removeAttribute(name);
                }
            } else {
                element = getElement(nodeXPath, true);
                if (element != null) {
                    element.setAttribute(name, value);
                }
            }
        } finally {
            m_lock.release();
        }
    }

    /**
     * Stores the decimal text, e.g. 42 as "42", which the int getAttribute parses back to the same
     * number.
     */
    public void setAttribute(String nodeXPath, String name, int value) {
        setAttribute(nodeXPath, name, Integer.toString(value));
    }

    /**
     * Both sides use the same dflt, so an attribute missing from both, or missing from one and
     * equal to dflt in the other, counts as unchanged. With no previous configuration, the
     * previous side is dflt.
     */
    public boolean hasChanged(String nodeXPath, String name, String dflt) {
        try {
            m_lock.acquireRead();
            String valueLast = getAttributeImpl(m_last, nodeXPath, name, dflt);
            String valueCurr = getAttributeImpl(m_curr, nodeXPath, name, dflt);
            if (valueLast == null && valueCurr == null) {
                return false;
            } else if (valueLast == null || valueCurr == null) {
                return true;
            } else {
                return !valueLast.equals(valueCurr);
            }
        } finally {
            m_lock.release();
        }
    }

    /**
     * Compares parsed values, so text that differs but parses alike, such as "7" and "07", counts
     * as unchanged.
     */
    public boolean hasChanged(String nodeXPath, String name, int dflt) {
        try {
            m_lock.acquireRead();
            int valueLast = strToInt(getAttributeImpl(m_last, nodeXPath, name, null), dflt);
            int valueCurr = strToInt(getAttributeImpl(m_curr, nodeXPath, name, null), dflt);
            return valueLast != valueCurr;
        } finally {
            m_lock.release();
        }
    }

    public boolean hasChanged(String nodeXPath, String name, long dflt) {
        try {
            m_lock.acquireRead();
            long valueLast = strToLong(getAttributeImpl(m_last, nodeXPath, name, null), dflt);
            long valueCurr = strToLong(getAttributeImpl(m_curr, nodeXPath, name, null), dflt);
            return valueLast != valueCurr;
        } finally {
            m_lock.release();
        }
    }

    /**
     * Compares after strToBool, so "yes" and "true" count as unchanged.
     */
    public boolean hasChanged(String nodeXPath, String name, boolean dflt) {
        try {
            m_lock.acquireRead();
            boolean valueLast = strToBool(getAttributeImpl(m_last, nodeXPath, name, null), dflt);
            boolean valueCurr = strToBool(getAttributeImpl(m_curr, nodeXPath, name, null), dflt);
            return valueLast != valueCurr;
        } finally {
            m_lock.release();
        }
    }

    /**
     * Copies the current content into conf, taking the byte array form first when both are set.
     * Returns false when the current configuration holds neither.
     */
    public boolean modifyConfiguration(Configuration conf) throws ConfigurationException {
        boolean result;
        try {
            m_lock.acquireRead();
            if (m_curr.isByteArray()) {
                conf.setByteArray(m_curr.getByteArray());
                result = true;
            } else if (m_curr.isDocument()) {
                conf.setDocument(m_curr.getDocument());
                result = true;
            } else {
                result = false;
            }
        } finally {
            m_lock.release();
        }
        return result;
    }

    /**
     * Passes this object as modifier to the manager for the current configuration's URL. What
     * comes back goes through update, which keeps the current configuration when the result is
     * null or has a matching timestamp.
     */
    public void persist() throws ConfigurationException {
        try {
            m_lock.acquireRead();
            if (m_curr != null) {
                update(m_mgr.modifyConfiguration(m_curr.getURL(), this));
            }
        } finally {
            m_lock.release();
        }
    }

    /**
     * The lock methods expose the same lock the accessors use. Each lockForRead or lockForWrite
     * must be matched by an unlock.
     */
    public void lockForRead() {
        m_lock.acquireRead();
    }

    public void lockForWrite() {
        m_lock.acquireWrite();
    }

    public void unlock() {
        m_lock.release();
    }

    public void downgradeToRead() {
        m_lock.downgrade();
    }

    /**
     * Null and whitespace-only strings count as empty, which getAttributeImpl and setAttribute
     * rely on to treat blank values as absent.
     */
    public static final boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal, and one null is never equal to a non-null value.
     */
    private static boolean isEqual(Object a, Object b) {
        return a == b ? true : a == null || b == null ? false : a.equals(b);
    }

    /**
     * Does not trim, so " 5" returns dflt; values coming from getAttributeImpl are already
     * trimmed.
     */
    public static final int strToInt(String s, int dflt) {
        int value = dflt;
        if (s != null) {
            try {
                value = Integer.parseInt(s);
            } catch (NumberFormatException exception) {
            }
        }
        return value;
    }

    public static final long strToLong(String s, long dflt) {
        long value = dflt;
        if (s != null) {
            try {
                value = Long.parseLong(s);
            } catch (NumberFormatException exception) {
            }
        }
        return value;
    }

    /**
     * Produces text that strToBool reads back as the same value.
     */
    public static final String boolToStr(boolean b) {
        return (b ? "true" : "false");
    }

    /**
     * Only the first character after trimming and lowercasing counts: 1, y or t give true, any
     * other nonblank text gives false, and null or blank gives dflt. For example, "Yes" is true,
     * while "no" and "0" are false.
     */
    public static final boolean strToBool(String s, boolean dflt) {
        boolean value = dflt;
        if (s != null) {
            s = s.trim().toLowerCase();
            if (s.length() > 0) {
                char ch = s.charAt(0);
                value = (ch == '1' || ch == 'y' || ch == 't');
            }
        }
        return value;
    }

} /* ConfigurationSupport */
