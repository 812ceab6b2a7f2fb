/*
 * Builds a deployment descriptor tree from an XML element and writes it back out as XML. The
 * constructors hand the root element to parse, which copies attributes into the inherited
 * descriptor fields and sends each child element, matched by tag name without regard to case, to a
 * section parser; Partition and Service elements become nested descriptors, parsed recursively and
 * added as children. createElement works in the other direction, emitting attributes, the
 * interface, archive, export, import and configuration sections, and then recursively built child
 * elements. toXmlString wraps that in a new document and renders it as text. Children live in a
 * list, with a cached array that addChild invalidates.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.ServiceDescriptor;
import com.hp.mw.csf.ServiceDescriptorSupport;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//==========================================================================

/**
 * The <code>DeploymentDescriptorImpl</code> class is a
 * <code>DeploymentDescriptor</code> implementation read from and written to
 * XML elements.
 */

public class DeploymentDescriptorImpl extends ServiceDescriptorSupport
		implements DeploymentDescriptor {

	//	------------------------------------------------------------------------

	public static final String CLASS = DeploymentDescriptorImpl.class.getName();

	//	------------------------------------------------------------------------

	private LogChannel m_channel = LogChannelFactory.getChannel();
	/**
	 * Holds the children in insertion order; getChildren exposes them through the cached array
	 * below.
	 */
	private List m_childList = new ArrayList();
	/**
	 * Typed copy of the child list, built lazily; null means it must be rebuilt. Between changes,
	 * every getChildren call returns this same array instance.
	 */
	private DeploymentDescriptor[] m_childArray = null;

	//	------------------------------------------------------------------------

	public DeploymentDescriptorImpl() {
		super();
	}

	//	------------------------------------------------------------------------

	public DeploymentDescriptorImpl(Element elem) {
		this();

		// A null element leaves the descriptor empty, because parse returns at once.
		parse(elem);
	}

	//	------------------------------------------------------------------------

	public DeploymentDescriptorImpl(Document doc) {
		this();

		// Only the document's root element is parsed.
		parse(doc.getDocumentElement());
	}

	//	------------------------------------------------------------------------	

	public void addChild(DeploymentDescriptor child) {
		m_childList.add(child);
		// Invalidates the cache so the next getChildren call includes the new child.
		m_childArray = null;
	}

	//	------------------------------------------------------------------------

	public DeploymentDescriptor[] getChildren() {
		if (m_childArray == null) {
			// toArray yields an Object[], so the elements are copied into a
			// DeploymentDescriptor[]; with three children, both arrays have length 3 and arraycopy
			// moves indices 0 to 2.
			Object[] array = m_childList.toArray();
			DeploymentDescriptor[] descArray = new DeploymentDescriptor[array.length];
			System.arraycopy(array, 0, descArray, 0, descArray.length);
			m_childArray = descArray;
		}
		return m_childArray;
	}

	//	------------------------------------------------------------------------

	private void parse(Element desc) {
		if (desc == null)
			return;

		// The element's own tag becomes the type, and createElement later emits that type as the
		// tag name, so the tag round-trips.
		setType(desc.getTagName());
		// getAttribute returns an empty string, not null, for a missing attribute, so these
		// setters receive empty strings when the attributes are absent.
		setName(desc.getAttribute("name"));
		setImplementation(desc.getAttribute("class"));

		String iname = desc.getAttribute("interface");
		// A single interface may be declared directly on the element; its version is read only
		// when an interface name is present.
		if (!isEmpty(iname))
			addInterface(iname, desc.getAttribute("version"));

		setArchiveURL(desc.getAttribute("archive"));
		setDescriptorURL(desc.getAttribute("descriptor"));

		NodeList nodeList = desc.getChildNodes();
		// Only direct child elements are visited; text, comments and other node types are skipped.
		// Several sections accept two spellings, for example Provides or Exports, and case is
		// ignored.
		for (int i = 0; ((nodeList != null) && (i < nodeList.getLength())); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element elem = (Element) node;
			String name = elem.getTagName();

			if (name.equalsIgnoreCase("ClassPath")
					|| name.equalsIgnoreCase("Archives"))
				parseArchives(elem);

			else if (name.equalsIgnoreCase("Configuration"))
				parseConfiguration(elem);

			else if (name.equalsIgnoreCase("Registers")
					|| name.equalsIgnoreCase("Interfaces"))
				parseInterfaces(elem);

			else if (name.equalsIgnoreCase("Provides")
					|| name.equalsIgnoreCase("Exports"))
				parseExports(elem);

			else if (name.equalsIgnoreCase("Requires")
					|| name.equalsIgnoreCase("Imports"))
				parseImports(elem);

			else if (name.equalsIgnoreCase("Partition")
					|| name.equalsIgnoreCase("Service")) {
				// Each nested Partition or Service element becomes a child descriptor; parse
				// recurses through them to any depth and appends the children in document order.
				DeploymentDescriptorImpl child = new DeploymentDescriptorImpl();
				child.parse(elem);
				addChild(child);

			} else if (name.equalsIgnoreCase("AccessManager")
					|| name.equalsIgnoreCase("LogManager")
					|| name.equalsIgnoreCase("Agent")){
				// these elements are only expected inside a Kernel element
				if (!desc.getTagName().equalsIgnoreCase("Kernel")) {
					// Outside a Kernel element these tags are logged at info level with the tag
					// name and otherwise ignored, just as unknown tags are.
					m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 100, name);
				}
			} else
				m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 100, name);

		}
	}

	//	------------------------------------------------------------------------		

	private void parseArchives(Element root) {
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; ((nodeList != null) && (i < nodeList.getLength())); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element archive = (Element) node;
			// Only Archive children count. An Archive without a url is dropped, while source and
			// reload are optional.
			if (!archive.getTagName().equalsIgnoreCase("Archive"))
				continue;

			String url = archive.getAttribute("url");
			String source = archive.getAttribute("source");
			// A missing or non-numeric reload attribute becomes null through parseInt's default.
			Integer reload = parseInt(archive.getAttribute("reload"), null);

			if (!isEmpty(url))
				addArchive(url, source, reload);
		}
	}

	//	------------------------------------------------------------------------

	private void parseInterfaces(Element root) {
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; ((nodeList != null) && (i < nodeList.getLength())); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element intface = (Element) node;
			// Only Interface children are read, and entries without a name are skipped; the
			// version may be empty.
			if (!intface.getTagName().equalsIgnoreCase("Interface"))
				continue;

			String name = intface.getAttribute("name");
			String version = intface.getAttribute("version");

			if (!isEmpty(name))
				addInterface(name, version);
		}
	}

	//	------------------------------------------------------------------------

	private void parseExports(Element root) {
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; ((nodeList != null) && (i < nodeList.getLength())); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element export = (Element) node;
			// Only Package children are read; any other element inside the section is ignored.
			if (export.getTagName().equalsIgnoreCase("Package")) {
				String version = export.getAttribute("version");
				String name = export.getAttribute("name");
				if (!isEmpty(name))
					addExport(name, version);
			}
		}
	}

	//	------------------------------------------------------------------------

	private void parseImports(Element root) {
		NodeList nodeList = root.getChildNodes();
		for (int i = 0; ((nodeList != null) && (i < nodeList.getLength())); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element export = (Element) node;
			// Same Package rule as parseExports, but the entries go to the import list.
			if (export.getTagName().equalsIgnoreCase("Package")) {
				String version = export.getAttribute("version");
				String name = export.getAttribute("name");
				if (!isEmpty(name))
					addImport(name, version);
			}
		}
	}

	//	------------------------------------------------------------------------

	private void parseConfiguration(Element root) {
		String url = root.getAttribute("url");
		Integer reload = parseInt(root.getAttribute("reload"), null);
		Element elem = null;
		// The element itself is passed as inline configuration only when it has child nodes;
		// whitespace text nodes kept by the parser also count, so an element holding only
		// whitespace is still passed.
		if (root.getChildNodes().getLength() > 0)
			elem = root;
		setConfiguration(url, elem, reload);
	}

	//	------------------------------------------------------------------------

	public static Element createElement(Document document,
			DeploymentDescriptor descriptor) {
		Element result = null;

		try {

			// The descriptor's type is used as the tag name, mirroring parse, which took the type
			// from the tag.
			result = document.createElement(descriptor.getType());

			if (!isEmpty(descriptor.getName()))
				result.setAttribute("name", descriptor.getName());
			if (!isEmpty(descriptor.getImplementation()))
				result.setAttribute("class", descriptor.getImplementation());
			if (!isEmpty(descriptor.getArchiveURL()))
				result.setAttribute("archive", descriptor.getArchiveURL());
			if (!isEmpty(descriptor.getDescriptorURL()))
				result.setAttribute("descriptor", descriptor.getDescriptorURL());

			// Each non-empty section becomes a wrapper element: interfaces under Registers,
			// archives under Archives, exports under Provides and imports under Requires. These
			// spellings are all accepted by parse, so the output can be read back.
			ServiceDescriptor.Interface[] interfaces = descriptor.getInterfaces();
			if ((interfaces != null) && (interfaces.length > 0)) {
				Node registers = document.createElement("Registers");
				for (int i = 0; i < interfaces.length; i++) {
					Element interf = document.createElement("Interface");
					interf.setAttribute("name", interfaces[i].getName());
					if (!isEmpty(interfaces[i].getVersion()))
						interf.setAttribute("version", interfaces[i]
								.getVersion());

					registers.appendChild(interf);
				}
				result.appendChild(registers);
			}

			ServiceDescriptor.Archive[] archives = descriptor.getArchives();
			if ((archives != null) && (archives.length > 0)) {
				Node classPath = document.createElement("Archives");
				for (int i = 0; i < archives.length; i++) {
					Element archive = document.createElement("Archive");

					archive.setAttribute("url", archives[i].getURL());

					if (!isEmpty(archives[i].getSourceURL()))
						archive.setAttribute("source", archives[i].getSourceURL());

					if (archives[i].getReload() != null)
						archive.setAttribute("reload", archives[i].getReload()
								.toString());

					classPath.appendChild(archive);
				}
				result.appendChild(classPath);
			}

			ServiceDescriptor.Package[] provides = descriptor.getExports();
			if ((provides != null) && (provides.length > 0)) {
				Node provide = document.createElement("Provides");
				for (int i = 0; i < provides.length; i++) {
					Element export = document.createElement("Package");
					export.setAttribute("name", provides[i].getName());
					// A package version is written whenever it is non-null, so an empty version
					// string comes out as an empty version attribute.
					if (provides[i].getVersion() != null)
						export.setAttribute("version", provides[i].getVersion());

					provide.appendChild(export);
				}
				result.appendChild(provide);
			}

			ServiceDescriptor.Package[] requires = descriptor.getImports();
			if ((requires != null) && (requires.length > 0)) {
				Node require = document.createElement("Requires");
				for (int i = 0; i < requires.length; i++) {
					Element export = document.createElement("Package");
					export.setAttribute("name", requires[i].getName());
					if (requires[i].getVersion() != null)
						export.setAttribute("version", requires[i].getVersion());

					require.appendChild(export);
				}
				result.appendChild(require);
			}

			ServiceDescriptor.Configuration configuration = descriptor.getConfiguration();
			if (configuration != null) {
				Element config = document.createElement("Configuration");
				// Only the url and reload attributes are emitted for the configuration section.
				config.setAttribute("url", configuration.getURL());
				if (configuration.getReload() != null)
					config.setAttribute("reload", configuration.getReload()
							.toString());

				result.appendChild(config);
			}

			DeploymentDescriptor[] children = descriptor.getChildren();
			// Children are appended after all sections, recursing with the same document so every
			// node belongs to it.
			for (int j = 0; j < children.length; j++) {
				Node node = createElement(document, children[j]);
				result.appendChild(node);
			}
		} catch (RuntimeException e) {
			// An element that cannot be built fails the whole serialization.
			throw e;
		}
		return result;
	}

	//	------------------------------------------------------------------------

	public String toXmlString() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A fresh empty document owns the nodes built by createElement; DOM requires that
			// appended nodes be created by the document they are appended to.
			Document document = builder.newDocument();

			Element tag = createElement(document, this);
			if (tag != null)
				document.appendChild(tag);

			StringWriter writer = new StringWriter();
			DomUtils.writeDocument(document, writer, 3);
			return writer.getBuffer().toString();

		} catch (IOException e) {
			// Errors are not thrown; the returned string is then the exception's localized message
			// instead of XML.
			return e.getLocalizedMessage();
		} catch (ParserConfigurationException e) {
			return e.getLocalizedMessage();
		}
	}

	//	------------------------------------------------------------------------	

	private static Integer parseInt(String seq, Integer def) {
		Integer result;

		try {
			// Any failure, including a null or non-numeric string, yields the default; for
			// example, "30" gives 30, while "" or "abc" gives def.
			result = new Integer(seq);
		} catch (Exception ex) {
			result = def;
		}

		return result;
	}

	//	------------------------------------------------------------------------

}
