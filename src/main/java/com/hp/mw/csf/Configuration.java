package com.hp.mw.csf;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Configuration instance is the centralized configuration storage
 * of a service. It can be retrieved from a ServiceContext instance.
 * 
 */
public interface Configuration
{
    /**
     * Returns the URL of the Configuration source.
     *
     * The return value can be used with the getRelativeURL() method
     * to obtain the URL of configuration resources.
     *
     * @return the URL of the Configuration source  (typically a
     *         PropertySet descriptor XML file or a CFG file)
     *
     * @see #getRelativeURL(String)
     */
    public URL getURL();
    
    /**
     * Returns the URL of the specified resource relatively to
     * the URL of the Configuration source. The return value will
     * be the same as the one return by getURL() when the resource
     * parameter is entirely null, or containing only the ":"
     * portion of standard URLs (see below). Any other resources
     * will have the URL returned by getURL() as a prefix.
     *
     * A resource with a "protocol:" scheme will be resolved
     * as an absolute URL whereas resources without a protocol scheme
     * (i.e. relative or absolute paths, see below) will have the
     * URL returned by getURL() as prefix.
     *
     * <UL>
     * <LI>
     * an equivalent URL based on getURL() will be returned when the
     * resource parameter is entirely null, or only contains the ":" 
     * portion of a protocol scheme.
     * </LI>
     * <LI>
     * an absolute URI (i.e. resources containing a protocol scheme
     * portion) will be returned as it is without using the getURL()
     * value.
     * </LI>
     * <LI>
     * a relative URI (i.e. resources not containing a protocol scheme
     * portion) will be returned relatively to the getURL() value
     * and additionally obeying UNIX file path rules (see below).
     *
     * <DL>
     * <DT>all "." path elements</DT>
     * <DD>(which are redundant) will be omitted.</DD>
     * <DT>all path elements specified as "something/.." path elements</DT>
     * <DD>, where "something" is any relative path element, will be
     * collapsed into the canonical form of the specified resource URL.</DD>
     * <DT>all leading ".." path elements, i.e. ".." path elements that are
     * at the beginning of a path where there is no previous path element,</DT>
     * <DD>will be resolved against the resource URL contained in the
     * getURL() return value.</DD>
     * </DL>
     * </LI>
     * </UL>
     *
     * @param resource a resource URL (absolute or relative to the
     *        Configuration URL)
     *
     * @return the resource URL
     *
     * @exception MalformedURLException when the resource URL is erroneous
     */
    public URL getRelativeURL(String resource)
        throws MalformedURLException;
    
    /**
     * Returns a long timestamp for this Configuration; nothing shown here fixes its unit or
     * origin.
     */
    public long getTimestamp();
    
    /**
     * Returns the byte[] representation of the Configuration.
     *
     * @return the byte[] representation of the Configuration
     *         or null if the Configuration does not have such
     *         a representation.
     */
    public byte[] getByteArray()
        throws ConfigurationException;
    
    /**
     * Replaces the current Configuration instance byte[] representation
     * with the byte[] representation of the passed-in byte[].
     *
     * @param byteArray the byte[] representing the new Configuration
     *        byte[] representation
     */
    public void setByteArray(final byte[] byteArray);
    
    /**
     * Returns the Document representation of the Configuration.
     *
     * @return the Document representation of the Configuration
     *         or null if the Configuration does not have such
     *         a representation.
     */
    public Document getDocument()
        throws ConfigurationException;
    
    /**
     * Returns the Document's root Element.
     *
     * @return the Document's root Element.
     */
    public Element getDocumentElement()
        throws ConfigurationException;
    
    /**
     * Returns <code>true</code> when the Document representation of the
     * Configuration was validated (either through the required Schema
     * or the <code>DOCTYPE</code> declaration).
     */
    public boolean isDocumentValidated();
    
    /**
     * Replaces the current Configuration instance Document representation
     * with the passed-in Document representation.
     *
     * @param document the Document representing the new Configuration
     *        Document representation
     */
    public void setDocument(final Document document);
    
    /**
     * Returns true when the byte[] representation of the Configuration
     * is present.
     *
     * @return true when the byte[] representation of the Configuration
     *         is present and usable by getByteArray().
     *         It returns false otherwise.
     */
    public boolean isByteArray();
    
    /**
     * Returns true when the Document representation of the Configuration
     * is present.
     *
     * @return true when the DOM representation of the Configuration
     *         is present and usable by getDocument().
     *         It returns false otherwise.
     */
    public boolean isDocument();
}
