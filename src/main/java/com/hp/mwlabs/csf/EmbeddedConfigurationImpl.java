/*
 * Holds a configuration in memory, either as raw bytes or as a DOM document, with no backing URL
 * or timestamp. It starts with an empty new document and a zero-length byte array. setByteArray
 * and setDocument each store their value and clear the other form, and isByteArray and isDocument
 * report which form is present. Validation is always reported as done.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//==========================================================================

public class EmbeddedConfigurationImpl implements Configuration {

	//	------------------------------------------------------------------------

	public static final String CLASS = EmbeddedConfigurationImpl.class.getName();

	// ------------------------------------------------------------------------			

	private Document m_document = null;
	/**
	 * Starts as a zero-length array, so isByteArray and isDocument are both true until one of the
	 * setters clears one side.
	 */
	private byte[] m_bytes = new byte[0];

	//	------------------------------------------------------------------------

	public EmbeddedConfigurationImpl() throws ConfigurationException {
		super();
		try {
			// A failure to create a parser is wrapped in a ConfigurationException, so construction
			// either yields an empty document or throws.
			m_document = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException(CLASS, 0, e);
		}
	}

	//	------------------------------------------------------------------------		

	public URL getURL() {
		// No source location exists, so this always returns null.
		return null;
	}

	//	------------------------------------------------------------------------		

	public URL getRelativeURL(String path) throws MalformedURLException {
		// With a null context, the URL constructor parses path on its own, so only an absolute URL
		// succeeds; a relative path throws MalformedURLException.
		return new URL(getURL(), path);
	}

	//	------------------------------------------------------------------------		

	public long getTimestamp() {
		return 0;
	}

	//	------------------------------------------------------------------------		

	public byte[] getByteArray() {
		return m_bytes;
	}

	//	------------------------------------------------------------------------		

	public void setByteArray(byte[] bytes) {
		m_bytes = bytes;
		// Dropping the document keeps the two forms from disagreeing. Since getDocumentElement
		// dereferences m_document, it must not be called again until setDocument supplies a
		// document.
		m_document = null;
	}

	//	------------------------------------------------------------------------		

	public Document getDocument() {
		return m_document;
	}

	//	------------------------------------------------------------------------		

	public Element getDocumentElement() {
		return m_document.getDocumentElement();
	}

	//	------------------------------------------------------------------------		

	public void setDocument(Document document) {
		m_document = document;
		// Setting a document clears the bytes, so isByteArray becomes false and getByteArray
		// returns null.
		m_bytes = null;
	}

	//	------------------------------------------------------------------------	

	public boolean isByteArray() {
		return (m_bytes != null);
	}

	//	------------------------------------------------------------------------		

	public boolean isDocument() {
		return (m_document != null);
	}

	//	------------------------------------------------------------------------		

	public boolean isDocumentValidated() {
		return true;
	}

	//	------------------------------------------------------------------------

}
