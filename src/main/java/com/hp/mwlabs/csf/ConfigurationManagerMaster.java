/*
 * Tracks one configuration URL: its last-modified timestamp, loading its content into configs and
 * writing modified configs back. A file: URL maps to a File for timestamps and writes; other
 * protocols go through URLConnection. State is guarded by synchronized blocks on m_lock's object
 * monitor, not by its read and write methods. reload polls the timestamp no more often than a
 * given interval, and store records its own write time so monitors can skip reporting it.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DTDResolver;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mwlabs.common.io.InputStreamUtils;
import com.hp.mwlabs.common.util.ReaderWriterLock;
import com.hp.mwlabs.common.xml.DocumentWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Container manages a configuration.
 */

class ConfigurationManagerMaster
{
    static public final String CLASS = ConfigurationManagerMaster.class.getName();

    private LogChannel m_channel = LogChannelFactory.getChannel();

    /**
     * Used here only as the object monitor for synchronized blocks.
     */
    private ReaderWriterLock m_lock;

    /** URL for configuration. */

    private URL m_url;

    /** Maps URL to file. */

    private File m_file;

    /** URL last modification timestamp. */

    private long m_urlTimestamp;

    /** Check timestamp. */

    private long m_checkTimestamp;

    /** Timestamp of the last store, which monitors do not report. */

    private long m_storeTimestamp;

    /**
     * Construct a new configuration.
     * @param url The URL for the configuration.
     */

    public ConfigurationManagerMaster(URL url)
    {
        m_lock = new ReaderWriterLock();

        m_url = url;

        // File URLs are mapped to a File, so timestamps come from File.lastModified and stores
        // write straight to the file.
        if (m_url.getProtocol().equals("file"))
        {
            // Percent escapes (a space is %20) are decoded as the file URL connection does; a
            // '+' stays a plus.
            m_file = new File(URLDecoder.decode(m_url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        else
        {
            // A null file sends timestamp reads and writes through URLConnection.
            m_file = null;
        }

        // -1 marks the timestamp as unknown, so any successful read, even 0, replaces it.
        m_urlTimestamp = -1;
        // A check time of 0 makes the constructor's reload(0) always read the timestamp.
        m_checkTimestamp = 0;

        // Primes the timestamp; if this fails the warning is logged and it stays -1.
        reload(0);
    }

    /**
     * Return URL for configuration.
     */

    public synchronized URL getURL()
    {
        return m_url;
    }

    /**
     * Return timestamp for configuration.
     */

    public long getTimestamp()
    {
        // Read under m_lock so it sees values written by reload, store and the loaders.
        synchronized (m_lock)
        {
            return m_urlTimestamp;
        }
    }

    /**
     * Return the timestamp of the last store.
     */

    long getStoreTimestamp()
    {
        synchronized (m_lock)
        {
            return m_storeTimestamp;
        }
    }

    /**
     * Check the last modification timestamp of the configuration, either from
     * the file or with URLConnection.getLastModified, and keep it if it is newer.
     * @param interval Check again only if more than this many milliseconds have passed since the last check.
     * @return The timestamp that was read, or the known timestamp if no check was made.
     */

    long reload(int interval)
    {
        synchronized (m_lock)
        {
            long timestamp = m_urlTimestamp;

            // Throttles I/O: with the last check at 10000, now 10020 and interval 30, 20 > 30 is
            // false, so the known timestamp is returned without I/O.
            if (System.currentTimeMillis() - m_checkTimestamp > interval)
            {
                try
                {
                    if (m_file == null)
                    {
                        // URLConnection.getLastModified gives 0 when the time is unknown;
                        // File.lastModified gives 0 for a missing file.
                        timestamp = m_url.openConnection().getLastModified();
                    }
                    else
                    {
                        timestamp = m_file.lastModified();
                    }

                    long now = System.currentTimeMillis();

                    // Warns only when a real timestamp was known and the read now gives 0, as when
                    // the file has been deleted.
                    if (m_urlTimestamp > 0 && timestamp == 0)
                    {
                        m_channel.warn(CLASS, "MSG_FAILED_TIMESTAMP", m_url);
                    }

                    // The kept timestamp only moves forward, but the value returned is the one
                    // just read, which can be older or 0.
                    if (timestamp > m_urlTimestamp)
                    {
                        m_urlTimestamp = timestamp;
                    }

                    // The check time is recorded only on success, so after an exception the next
                    // call checks again regardless of interval.
                    m_checkTimestamp = now;
                }
                catch (Throwable t)
                {
                    // Failures are logged, not thrown; the caller gets the previously known
                    // timestamp.
                    m_channel.warn(CLASS, "MSG_FAILED_LOAD", m_url, t);
                }
            }

            return timestamp;
        }
    }

    /**
     * Return a clone of the configuration.
     */

    public Configuration cloneConfiguration()
    {
        synchronized (m_lock)
        {
            // The new config carries the current timestamp and an empty cache.
            return new ConfigurationManagerConfig(this, m_urlTimestamp);
        }
    }

    /**
     * Return a modifiable clone of the configuration.
     */

    public Configuration modifyConfiguration(ConfigurationModifier modifier)
    {
        ConfigurationManagerConfig config;

        synchronized (m_lock)
        {
            // The modifier runs while m_lock is held, so loads and stores from other threads wait
            // until it returns.
            config = (ConfigurationManagerConfig) cloneConfiguration();

            try
            {
                // The modified config is written back only when the modifier returns true.
                if (modifier.modifyConfiguration(config))
                {
                    store(config);
                }
            }
            catch (Throwable t)
            {
                // Any failure, in the modifier or the store, is logged; the caller still gets the
                // config, possibly changed but not stored.
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
            }
        }

        return config;
    }

    /**
     * Store a configuration.
     */

    void store(ConfigurationManagerConfig config)
    throws ConfigurationException
    {
        // Bytes win when cached; a config holding neither form is not written, and its timestamp
        // stays unchanged.
        if (config.isByteArray())
        {
            config.setTimestamp(storeBytes(config.getByteArray()));
        }
        else if (config.isDocument())
        {
            // isDocument was true, so getDocument returns the cached document without loading.
            config.setTimestamp(storeXml(config.getDocument()));
        }
    }

    /**
     * Store an XML document in the configuration.
     */

    private long storeXml(Document xml)
    throws ConfigurationException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(bytes, "UTF-8");
            DocumentWriter dw = new DocumentWriter();

            // Writer and DocumentWriter both use UTF-8; output is formatted, with attributes
            // broken onto lines and an indentation of 3.
            dw.setEncoding("UTF-8");
            dw.setBreakAttributes(true);
            dw.setFormat(true);
            dw.setIndentation(3);
            dw.write(xml, writer);

            // Flushing before toByteArray makes sure every character the writer buffered is in the
            // byte array.
            writer.flush();
            bytes.flush();

            long timestamp = storeBytes(bytes.toByteArray());

            writer.close();
            bytes.close();

            return timestamp;
        }
        catch (ConfigurationException e)
        {
            // ConfigurationException passes through unchanged; any other failure is wrapped with
            // the URL.
            throw e;
        }
        catch (Throwable t)
        {
            throw new ConfigurationException(CLASS, "MSG_FAILED_STORE", t, m_url);
        }
    }

    /**
     * Store a document as a byte array in the configuration.
     */

    private long storeBytes(byte bytes[])
    throws ConfigurationException
    {
        synchronized (m_lock)
        {
            // Returned if writing fails, so the config keeps the last known timestamp.
            long timestamp = m_urlTimestamp;

            try
            {
                OutputStream stream;
                // A file: URL is written to its file, others via URLConnection output; protocols
                // without output support fail here, and that is logged, not thrown.
                stream = m_file != null ? new FileOutputStream(m_file) : m_url.openConnection().getOutputStream();
                try
                {
                    stream.write(bytes);
                }
                finally
                {
                    stream.close();
                }

                // A fresh connection re-reads the modification time, kept as the store's
                // timestamp, so monitors do not report this store as an outside change.
                try
                {
                    URLConnection connection = m_url.openConnection();
                    // Recording the same value as the store timestamp lets monitors tell this
                    // write apart from an outside change; it replaces the kept timestamp even if
                    // lower.
                    m_urlTimestamp = m_storeTimestamp = connection.getLastModified();
                    timestamp = m_urlTimestamp;
                    // The connection's input stream is opened and closed straight away; only the
                    // timestamp is wanted.
                    connection.getInputStream().close();
                }
                catch (Throwable t)
                {
                    // The write succeeded but the new timestamp is unknown, so the previous one is
                    // returned.
                    m_channel.error(CLASS, "MSG_FAILED_TIMESTAMP_CHECK", m_url);
                }
            }
            catch (Throwable t)
            {
                // Store failures are logged, not thrown, and the old timestamp is returned.
                m_channel.error(CLASS, "MSG_FAILED_STORE", m_url);
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, t);
            }

            return timestamp;
        }
    }

    /**
     * Load the byte array.
     */

    void loadBytes(ConfigurationManagerConfig config)
    throws ConfigurationException
    {
        synchronized (m_lock)
        {
            InputStream stream;

            try
            {
                URLConnection connection = getURL().openConnection();
                stream = connection.getInputStream();
                // Taken from the same connection that supplies the content, so the cached bytes
                // and their timestamp match.
                m_urlTimestamp = connection.getLastModified();
            }
            catch (Throwable t)
            {
                m_channel.info(CLASS, "MSG_FAILED_OPEN", getURL());

                // A resource that cannot be opened is cached as a zero-length array, so
                // getByteArray returns it instead of throwing.
                config.setBytes(new byte[0], m_urlTimestamp);

                return;
            }

            try
            {
                // Reads the whole stream into memory before caching.
                byte bytes[] = InputStreamUtils.readByteArray(new BufferedInputStream(stream));
                config.setBytes(bytes, m_urlTimestamp);
                stream.close();
            }
            catch (Throwable t)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable t2)
                {
                }

                m_channel.error(CLASS, "MSG_FAILED_LOAD", getURL());
                // A read failure leaves the config's cache unchanged and throws.
                throw new ConfigurationException(CLASS, "MSG_FAILED_LOAD", t, getURL());
            }
        }
    }

    /**
     * Load the XML document.
     */

    void loadXml(ConfigurationManagerConfig config)
    throws ConfigurationException
    {
        synchronized (m_lock)
        {
            InputStream stream;
            Document doc;

            DocumentBuilder builder;
            Errors errors;

            try
            {
                // A new error counter for each parse decides whether this document counts as
                // validated.
                errors = new Errors(config);

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // DTD validation with the DTDResolver for entities; comments and whitespace are
                // kept in the DOM.
                factory.setValidating(true);
                factory.setNamespaceAware(true);
                factory.setIgnoringComments(false);
                factory.setIgnoringElementContentWhitespace(false);
                // An attribute the parser does not recognise makes setAttribute throw
                // IllegalArgumentException, which becomes a ConfigurationException here.
                factory.setAttribute("http://apache.org/xml/features/allow-java-encodings", Boolean.TRUE);
                builder = factory.newDocumentBuilder();
                builder.setEntityResolver(DTDResolver.getInstance());
                builder.setErrorHandler(errors);
            }
            catch (Throwable t)
            {
                m_channel.error(CLASS, "MSG_FAILED_CREATE_PARSER");
                throw new ConfigurationException(CLASS, "MSG_FAILED_CREATE_PARSER", t);
            }

            URLConnection connection;

            try
            {
                connection = getURL().openConnection();
                // Read before opening the stream; read again after parsing.
                m_urlTimestamp = connection.getLastModified();
                stream = connection.getInputStream();
                // An empty file is taken as an empty document, as a missing one is.
                if (connection.getContentLengthLong() == 0)
                {
                    stream.close();
                    // Sends a zero-length resource down the same path as one that cannot be
                    // opened.
                    throw new java.io.EOFException();
                }
            }
            catch (Throwable t)
            {
                m_channel.info(CLASS, "MSG_FAILED_OPEN", getURL());

                try
                {
                    // The fallback is a new empty document, marked not validated.
                    doc = DomUtils.newDocument();
                    config.setXml(doc, m_urlTimestamp, false);

                    return;
                }
                catch (Throwable t2)
                {
                    m_channel.error(CLASS, "MSG_FAILED_DEFAULT", getURL());
                    throw new ConfigurationException(CLASS, "MSG_FAILED_DEFAULT", t2, getURL());
                }
            }

            try
            {
                InputSource source = new InputSource(stream);
                doc = builder.parse(source);

                try
                {
                    // Merges adjacent text nodes; failures are ignored, for example a document
                    // without a root element.
                    doc.getDocumentElement().normalize();
                }
                catch (Throwable t)
                {
                }

                // Read again after parsing, so the cached timestamp matches the content just
                // parsed.
                m_urlTimestamp = connection.getLastModified();
                // Validated only with no warnings, errors or fatal errors; validation errors do
                // not stop the parse, so such a document is still cached, marked not validated.
                config.setXml(doc, m_urlTimestamp, errors.isValidated());

                stream.close();
            }
            catch (Throwable t)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable t2)
                {
                }

                m_channel.error(CLASS, "MSG_FAILED_PARSE", getURL());
                // A parse failure, such as a fatal XML error, leaves the config's cache unchanged
                // and throws.
                throw new ConfigurationException(CLASS, "MSG_FAILED_PARSE", t, getURL());
            }
        }
    }

    /**
     * Log SAX errors.
     */

    private class Errors implements ErrorHandler
    {
        /**
         * Used only for its URL in log messages; the three counters start at zero for each parse.
         */
        Configuration m_config;
        int m_warn;
        int m_error;
        int m_fatal;

        public Errors(Configuration config)
        {
            m_config = config;

            m_warn = 0;
            m_error = 0;
            m_fatal = 0;
        }

        public boolean isValidated()
        {
            return m_warn + m_error + m_fatal == 0;
        }

        public void warning(SAXParseException e)
        {
            m_warn++;

            // Only the first warning is logged, but every warning is counted and clears the
            // validated flag.
            if (m_warn == 1)
            {
                m_channel.warn(
                    CLASS,
                    "MSG_PARSE_WARNING",
                    m_config.getURL(),
                    new Integer(e.getLineNumber()),
                    new Integer(e.getColumnNumber()),
                    e);
            }
        }

        public void error(SAXParseException e)
        {
            m_error++;

            // Only the first error is logged; later errors are only counted.
            if (m_error == 1)
            {
                m_channel.warn(
                    CLASS,
                    "MSG_PARSE_ERROR",
                    m_config.getURL(),
                    new Integer(e.getLineNumber()),
                    new Integer(e.getColumnNumber()),
                    e);
            }
        }

        public void fatalError(SAXParseException e)
        {
            m_fatal++;

            // Every fatal error is logged, unlike warnings and errors.
            m_channel.error(
                CLASS,
                "MSG_PARSE_FATAL",
                m_config.getURL(),
                new Integer(e.getLineNumber()),
                new Integer(e.getColumnNumber()),
                e);
        }
    }
}
