/*
 * Holds a mutable description of a service: its type, name, implementation class, channel,
 * persistence flag, directory attributes, class-path archives, exported and imported packages,
 * provided interfaces and one configuration. Each collection is created only on its first add
 * call. Until then, the array getters return null rather than an empty array. createElement turns
 * the type, name, class, archives and configuration into a DOM element, and toString gives a
 * one-line text summary. Packages, interfaces, archives and the configuration are stored as
 * private inner value objects built from the add and set arguments.
 */
package com.hp.mw.csf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A support implementation of service descriptor.
 *
 */
public class ServiceDescriptorSupport implements ServiceDescriptor {

    //-----------------------------------------------------
    // Static Members
    //-----------------------------------------------------

    public static final String CLASS = ServiceDescriptorSupport.class.getName();

    //-----------------------------------------------------
    // Members
    //-----------------------------------------------------

    /** Whether the service is persistent.*/
    private boolean  m_persistent = false;
    /** The type.*/
    private String   m_type = "Service";
    /** The name.*/
    private String   m_name;
    /** The implementation class.*/
    private String   m_impl;
    /** The attributes of service.*/
    private Attributes m_attributes;
    /** The channel.*/
    private String   m_channel;
    /** The class path list.*/
    private List m_archives;
    /** The interfaces provided by the service.*/
    private List m_interfaces;
    /** The java packages exported by the service.*/
    private List m_exports;
    /** The java packages that are required by the service.*/
    private List m_imports;
    /** The archive file url if any.*/
    private String   m_archiveURL;
    /** The xml descriptor url if any.*/
    private String   m_descriptorURL;
    /** The configuration of service.*/
    private Configuration m_configuration;

    //-----------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------

    /** Construct.*/
    public ServiceDescriptorSupport() {
    }

    //-----------------------------------------------------
    // ServiceDescriptor Implementation
    //-----------------------------------------------------

    public void setPersistent(boolean flag) {
        m_persistent = flag;
    }

    public boolean isPersistent() {
        return m_persistent;
    }

    public void setType(String type) {
        m_type = type;
    }

    public String getType() {
        // Null becomes "" here, so calling setType(null) replaces the "Service" default with an
        // empty tag name. createElement then passes "" to doc.createElement, which a DOM
        // implementation rejects as an invalid name, so the element comes back null.
        return m_type == null ? "" : m_type;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        // Returning "" instead of null lets createElement and toString use the value without a
        // null check.
        return m_name == null ? "" : m_name;
    }

    public void setImplementation(String className) {
        m_impl = className;
    }

    public String getImplementation() {
        return m_impl == null ? "" : m_impl;
    }

    /**
     * Duplicates are kept. A blank or null version is stored as null by InterfaceImpl.
     */
    public void addInterface(String name, String version) {
        if (m_interfaces == null) {
            m_interfaces = new ArrayList();
        }
        m_interfaces.add(new InterfaceImpl(name, version));

    }
    public Interface[] getInterfaces() {
        // Returns null, not an empty array, when no interface was added, so callers must check for
        // null. The array is a fresh copy in insertion order, but its elements are the objects
        // held in the list.
        int count = 0;
        if (m_interfaces != null) {
            count = m_interfaces.size();
        }
        Interface[] interfaces = null;
        if (count > 0) {
            interfaces = new Interface[count];
            // toArray yields Object[]. arraycopy checks each element against the Interface array
            // type, which passes because only addInterface fills this list.
            System.arraycopy(m_interfaces.toArray(), 0, interfaces, 0, count);
        }
        return interfaces;
    }


    /**
     * Works like getInterfaces: null when nothing was exported, otherwise a copy in the order the
     * addExport calls were made.
     */
    public Package[] getExports() {
        int count = 0;
        if (m_exports != null) {
            count = m_exports.size();
        }
        Package[] exports = null;
        if (count > 0) {
            exports = new Package[count];
            System.arraycopy(m_exports.toArray(), 0, exports, 0, count);
        }
        return exports;
    }

    /**
     * Blank versions become null in PackageImpl, so "com.x" with version " " prints as plain
     * "com.x".
     */
    public void addExport(String name, String version) {
        if (m_exports == null) {
            m_exports = new ArrayList();
        }
        m_exports.add(new PackageImpl(name, version));
    }

    /**
     * Same null-when-empty contract as getExports, applied to the import list.
     */
    public Package[] getImports() {
        int count = 0;
        if (m_imports != null) {
            count = m_imports.size();
        }
        Package[] imports = null;
        if (count > 0) {
            imports = new Package[count];
            System.arraycopy(m_imports.toArray(), 0, imports, 0, count);
        }
        return imports;
    }

    public void addImport(String name, String version) {
        if (m_imports == null) {
            m_imports = new ArrayList();
        }
        m_imports.add(new PackageImpl(name, version));
    }

    public void setChannel(String channel) {
        m_channel = channel;
    }

    public String getChannel() {
        return m_channel == null ? "" : m_channel;
    }

    /**
     * A default BasicAttributes treats IDs as case-sensitive. put replaces any attribute with the
     * same ID, so adding "port" twice keeps only the second value.
     */
    public void addAttribute(String name, Object val) {
        if (m_attributes == null) {
            m_attributes = new BasicAttributes();
        }
        m_attributes.put(name, val);
    }

    /**
     * Unlike the array getters, this never returns null. It hands back the live set, so changes
     * the caller makes show up in this descriptor.
     */
    public Attributes getAttributes() {
        if (m_attributes == null) {
            m_attributes = new BasicAttributes();
        }
        return m_attributes;
    }

    /**
     * sourceURL and reload may be null. createElement then leaves out the matching XML attributes.
     */
    public void addArchive(String url, String sourceURL, Integer reload) {
        if (m_archives == null) {
            m_archives = new ArrayList();
        }
        m_archives.add(new ArchiveImpl(url, sourceURL, reload));
    }

    /**
     * Only one configuration is kept; each call replaces the previous one. The root element is
     * stored by reference.
     */
    public void setConfiguration(String url, Element root, Integer reload) {
        m_configuration = new ConfigurationImpl(url, root, reload);
    }

    /**
     * The null return for an empty list is what lets createElement skip the ClassPath child
     * entirely.
     */
    public Archive[] getArchives() {
        int count = 0;
        if (m_archives != null) {
            count = m_archives.size();
        }
        Archive[] archives = null;
        if (count > 0) {
            archives = new Archive[count];
            System.arraycopy(m_archives.toArray(), 0, archives, 0, count);
        }
        return archives;
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }

    /**
     * These two URLs are returned as stored, so they can be null, unlike the name, type,
     * implementation and channel getters.
     */
    public String getArchiveURL() {
        return m_archiveURL;
    }

    public void setArchiveURL(String url) {
        m_archiveURL = url;
    }

    public String getDescriptorURL() {
        return m_descriptorURL;
    }

    public void setDescriptorURL(String url) {
        m_descriptorURL = url;
    }

    public boolean isCompatible(ServiceDescriptor descriptor) {
        return false;
    }

    /**
     * Builds a detached element owned by doc, which the caller must append. For example, type
     * "Service", name "log" and one archive "a.jar" with reload 30 give <Service name="log"
     * class=""><ClassPath><Archive url="a.jar" reload="30"/></ClassPath></Service>. Any Throwable
     * drops the partly built element and yields null.
     */
    public Element createElement(Document doc) {
        Element elem = null;
        try {
            elem = doc.createElement(getType());
            elem.setAttribute("name", getName());
            elem.setAttribute("class", getImplementation());
            Archive[] archives = getArchives();
            if (archives != null) {
                Node clsRef = doc.createElement("ClassPath");
                for (int index = 0; index < archives.length; index++) {
                    Element ref = doc.createElement("Archive");
                    ref.setAttribute("url", archives[index].getURL());
                    // source and reload are written only when present, so their absence in the XML
                    // means they were null.
                    if (archives[index].getSourceURL() != null) {
                        ref.setAttribute("source", archives[index].getSourceURL());
                    }
                    if (archives[index].getReload() != null) {
                        ref.setAttribute("reload", archives[index].getReload().toString());
                    }
                    clsRef.appendChild(ref);
                }
                elem.appendChild(clsRef);
            }
            Configuration configuration = getConfiguration();
            if (configuration != null) {
                Element child = doc.createElement("Configuration");
                // Only the URL and reload interval are written; the stored root element is not
                // copied into the output.
                child.setAttribute("url", configuration.getURL());
                if (configuration.getReload() != null) {
                    child.setAttribute("reload", configuration.getReload().toString());
                }
                elem.appendChild(child);
            }
        }
        catch (Throwable t) {
            // The failure is printed to standard error rather than rethrown, so callers learn of
            // it only through the null result.
            t.printStackTrace();
            elem = null;
        }
        return elem;
    }

    public String toString() {
        // The summary covers name, type, persistence, implementation, channel and archives only.
        // Interfaces, packages, attributes and the configuration are left out.
        StringBuffer text = new StringBuffer();
        text.append(getClass().getName());
        text.append(": name=");
        text.append(getName());
        text.append(", type=");
        text.append(getType());
        text.append(", persistent=");
        text.append(isPersistent());
        text.append(", impl=");
        text.append(getImplementation());
        text.append(", channel=");
        text.append(getChannel());
        text.append(", classpath=[");
        // With no archives the output ends in "classpath=[null]". Each archive appends its own
        // bracketed group with nothing between groups.
        if (m_archives != null) {
            Iterator paths = m_archives.iterator();
            while (paths.hasNext()) {
                Archive path = (Archive)paths.next();
                text.append("[type=");
                text.append(", url=");
                text.append(path.getURL());
                text.append(", sourceURL=");
                text.append(path.getSourceURL());
                text.append(", reload=");
                text.append(path.getReload());
                text.append("]");
            }
            text.append("]");
        }
        else {
            text.append("null]");
        }
        return text.toString();
    }

    //-----------------------------------------------------
    // Internal Class
    //-----------------------------------------------------

    /**
     * Configuration implementation description.
     *
     */
    private class ConfigurationImpl implements Configuration {
        /** The configuration url.*/
        private String m_url;
        /** The configuration xml document.*/
        private Element m_root;
        /** The configuration reload interval.*/
        private Integer m_reload;

        /**
         * Create a configuration intance using input parameters.
         * @param url String, url of configuration.
         * @param root Element, root of configuration element.
         * @param reload Integer, reload interval of configuration.
         */
        public ConfigurationImpl(String url, Element root, Integer reload) {
            // All three values are kept as given, with no check for null.
            m_url = url;
            m_root = root;
            m_reload = reload;
        }
        public String getURL() {
            return m_url;
        }
        public Element getRoot() {
            return m_root;
        }
        public Integer getReload() {
            return m_reload;
        }
    }

    /** A Java package with an optional version.*/
    private class PackageImpl implements ServiceDescriptor.Package {
        /** The full qualified name of package.*/
        private String m_name;
        /** The version of package.*/
        private String m_version;

        /**
         * Normalizing a blank version to null means getVersion and toString treat "" and
         * whitespace the same as no version. For example, "1.2" prints as "com.x[1.2]".
         */
        public PackageImpl(String name, String version) {
            m_name = name;
            m_version = null;
            if (!isEmpty(version)) {
                m_version = version;
            }
        }
        public String getName() {
            return m_name;
        }
        public String getVersion() {
            return m_version;
        }
        public String toString() {
            return m_version == null ? m_name : m_name + "[" + m_version + "]";
        }
    }

    /** Java interface with an optional version.*/
    private class InterfaceImpl implements ServiceDescriptor.Interface {
        /** The interface name.*/
        private String m_name;
        /** The version of impl.*/
        private String m_version;

        /**
         * Create interface instance with specifed parameters.
         * @param name String interface name.
         * @param version String version string.
         */
        public InterfaceImpl(String name, String version) {
            // Same blank-to-null version rule as PackageImpl, so "" and " " both print the bare
            // interface name.
            m_name = name;
            m_version = null;
            if (!isEmpty(version)) {
                m_version = version;
            }
        }
        public String getName() {
            return m_name;
        }
        public String getVersion() {
            return m_version;
        }
        public String toString() {
            return m_version == null ? m_name : m_name + "[" + m_version + "]";
        }
    }

    /**
     * Archive implementation of a class path entry.
     *
     */
    private class ArchiveImpl implements ServiceDescriptor.Archive {
        /** The url.*/
        private String m_url;
        /** The source url.*/
        private String m_sourceURL;
        /** The reload interval.*/
        private Integer m_reload;

        /**
         * Create instance of archive.
         * @param url String, classpath url.
         * @param sourceURL String, source URL url.
         * @param reload Integer, reload interval.
         */
        public ArchiveImpl(String url, String sourceURL, Integer reload) {
            // Values are stored unchanged; callers such as createElement and toString handle the
            // null source and reload.
            m_url   = url;
            m_sourceURL = sourceURL;
            m_reload = reload;
        }
        public String getURL() {
            return m_url;
        }
        public String getSourceURL() {
            return m_sourceURL;
        }
        public Integer getReload() {
            return m_reload;
        }
    }

    /** Boolean indicates string is empty.*/
    protected static boolean isEmpty(String text) {
        // True for null or for text made only of characters that String.trim removes (code points
        // up to space). For example, "  " gives true and " a " gives false.
        return text == null || text.trim().length() == 0;
    }
}
