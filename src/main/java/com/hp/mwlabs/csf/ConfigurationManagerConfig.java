/*
 * Holds one configuration's cached content for a master: either raw bytes or a parsed DOM
 * document, plus a timestamp and a validation flag, all guarded by a reader-writer lock. The
 * getters for bytes and document load lazily: on an empty cache they upgrade the read lock to a
 * write lock and ask the master to fill it, and the master calls back into setBytes or setXml. The
 * setters keep at most one form cached, because setting one clears the other. The copy constructor
 * gives an independent deep copy that shares only the master.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mwlabs.common.util.ReaderWriterLock;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ConfigurationManagerConfig implements Configuration
{
    static public final String CLASS = ConfigurationManagerConfig.class.getName();

    private LogChannel m_channel = LogChannelFactory.getChannel();

    /** Keep these attributes synchronized. */

    private ReaderWriterLock m_lock;

    /** Master for a configuration. */

    private ConfigurationManagerMaster m_master;

    /** Timestamp for cached configuration. */

    private long m_timestamp;

    /** Cached configuration. */

    private byte[] m_bytes;

    /** Cached configuration. */

    private Document m_xml;

    /** Cached configuration has been validated. */

    private boolean m_validated;

    /**
     * Construct a new configuration.
     */

    ConfigurationManagerConfig(ConfigurationManagerMaster master, long timestamp)
    {
        // Each instance has its own lock; a clone never shares the source's lock.
        m_lock = new ReaderWriterLock();

        // A new config starts with an empty cache, so the first getByteArray or getDocument reads
        // from the master's URL.
        m_timestamp = timestamp;
        m_master = master;
        m_bytes = null;
        m_xml = null;
        m_validated = false;
    }

    /**
     * Construct a clone of a configuration.
     */

    ConfigurationManagerConfig(ConfigurationManagerConfig config)
    {
        m_lock = new ReaderWriterLock();

        try
        {
            // The source's read lock keeps its fields consistent while they are copied, even if
            // another thread is calling a setter.
            config.m_lock.acquireRead();

            m_master = config.m_master;
            m_timestamp = config.m_timestamp;

            if (config.m_bytes != null)
            {
                // The array is copied, so later writes to either array do not show in the other.
                m_bytes = new byte[config.m_bytes.length];
                System.arraycopy(config.m_bytes, 0, m_bytes, 0, m_bytes.length);
            }

            if (config.m_xml != null)
            {
                // A deep DOM clone, so edits made to the clone (for example by a modifier) do not
                // reach the source's cached document.
                m_xml = (Document) config.m_xml.cloneNode(true);
            }

            m_validated = config.isDocumentValidated();
        }
        finally
        {
            // Released in finally, so a failing cloneNode does not leave the source locked.
            config.m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public URL getURL()
    {
        return m_master.getURL();
    }

    /*
     * @see Configuration.
     */

    public URL getRelativeURL(String url) throws MalformedURLException
    {
        // Resolves against the master's URL, for example base file:/etc/app/main.xml and
        // "other.xml" give file:/etc/app/other.xml.
        return new URL(getURL(), url);
    }

    /*
     * @see Configuration.
     */

    public long getTimestamp()
    {
        try
        {
            m_lock.acquireRead();

            return m_timestamp;
        }
        finally
        {
            m_lock.release();
        }
    }

    /**
     * Set the timestamp.
     */

    void setTimestamp(long timestamp)
    {
        try
        {
            // Called by the master's store with the timestamp it gets after writing.
            m_lock.acquireWrite();

            m_timestamp = timestamp;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public byte[] getByteArray() throws ConfigurationException
    {
        try
        {
            m_lock.acquireRead();

            if (m_bytes == null)
            {
                // The write lock is needed because the master replaces the cached fields; on open
                // failure it caches an empty array, so the result is then a zero-length array, not
                // null.
                m_lock.upgrade();

                m_master.loadBytes(this);
            }

            return m_bytes;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public Document getDocument() throws ConfigurationException
    {
        try
        {
            m_lock.acquireRead();

            if (m_xml == null)
            {
                // On open failure the master caches a new empty document; a parse failure
                // propagates as ConfigurationException and the finally still releases the lock.
                m_lock.upgrade();

                m_master.loadXml(this);
            }

            return m_xml;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public void setByteArray(byte bytes[])
    {
        try
        {
            m_lock.acquireWrite();

            m_bytes = bytes;
            // Dropping the document makes the bytes the only cached form; a later getDocument
            // parses the URL again, not these bytes.
            m_xml = null;
        }
        finally
        {
            m_lock.release();
        }
    }

    /**
     * Set the bytes and timestamp.
     */

    void setBytes(byte bytes[], long timestamp)
    {
        try
        {
            m_lock.acquireWrite();

            // Used by the master's loadBytes to fill the cache together with the timestamp read
            // from the connection.
            m_bytes = bytes;
            m_xml = null;
            m_timestamp = timestamp;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public boolean isByteArray()
    {
        try
        {
            m_lock.acquireRead();

            // True only while bytes are cached; the master's store uses this to prefer bytes over
            // the document.
            return m_bytes != null;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public void setDocument(Document document)
    {
        try
        {
            m_lock.acquireWrite();

            m_xml = document;
            // Clearing the bytes means a later getByteArray reads from the URL, not from this
            // document.
            m_bytes = null;
        }
        finally
        {
            m_lock.release();
        }
    }

    /**
     * Set the document, timestamp and validation state.
     */

    public void setXml(Document document, long timestamp, boolean validated)
    {
        try
        {
            m_lock.acquireWrite();

            // Used by the master's loadXml; the validated flag comes from its parse error counts.
            m_xml = document;
            m_bytes = null;
            m_timestamp = timestamp;
            m_validated = validated;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public boolean isDocument()
    {
        try
        {
            m_lock.acquireRead();

            return m_xml != null;
        }
        finally
        {
            m_lock.release();
        }
    }

    /*
     * @see Configuration.
     */

    public Element getDocumentElement() throws ConfigurationException
    {
        // May trigger a parse of the URL, so ConfigurationException from loading passes through
        // here.
        return getDocument().getDocumentElement();
    }

    /*
     * @see Configuration.
     */

    public boolean isDocumentValidated()
    {
        // Read without the lock, unlike the other getters.
        return m_validated;
    }
}
