/*
 * Formats log messages with registered formats into a shared text buffer, which a daemon thread
 * prints to standard output. init starts the thread, and write appends formatted text and wakes
 * the thread once the buffer reaches the size threshold; otherwise the thread flushes after each
 * delay. destroy stops the loop and waits for a final flush. The StringBuffer is also the monitor
 * that write, run and destroy synchronize on.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogException;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogMessageFormat;
import com.hp.mw.common.util.logging.LogWriter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class DefaultLogWriter implements LogWriter, Runnable {
    public static final String         CLASS          = DefaultLogWriter.class.getName();
    public static final String         DEFAULT_NAME   = "csf.default.writer";
    public static final int            DEFAULT_BUFFER_SIZE = 1024;
    /**
     * Milliseconds between flushes when the size threshold is not reached.
     */
    public static final long           DEFAULT_DELAY  = 1000L;
    /**
     * Falls back to "\n" when the line.separator property is unset.
     */
    public static final String         NEWLINE        = System.getProperty("line.separator", "\n");

    private String                     m_name;
    private Locale                     m_locale;
    private int                        m_bufferSize;
    /**
     * Holds text not yet printed and doubles as the wait/notify monitor. init replaces it with one
     * presized to m_bufferSize.
     */
    private StringBuffer               m_buffer;
    private long                       m_delay;
    private Thread                     m_thread;
    /**
     * Set by init and cleared by destroy. write ignores messages, and run stops looping, once it
     * is false.
     */
    private boolean                    m_active;
    /**
     * Maps a format key to the LogMessageFormat that write uses for messages naming that key. A
     * later registration under the same key replaces the earlier one.
     */
    private Hashtable                  m_formats;

    public DefaultLogWriter() {
        setName(DEFAULT_NAME);
        setLocale(null);
        setBufferSize(DEFAULT_BUFFER_SIZE);
        setDelay(DEFAULT_DELAY);
        m_buffer  = new StringBuffer();
        m_thread  = null;
        m_active  = false;
        m_formats = new Hashtable();
    }

    public void   setName(String name)                    { m_name = name; }
    public String getName()                               { return m_name; }

    public void   setLocale(String lang, String country)  { setLocale(new Locale(lang, country)); }
    public void   setLocale(Locale locale)                { m_locale = locale; }
    public Locale getLocale()                             { return m_locale; }

    /**
     * The size is a flush threshold, not a cap. With 0, every write wakes the printer, and text
     * beyond the threshold just grows the buffer.
     */
    public void   setBufferSize(int bufferSize)           { if (bufferSize >= 0) m_bufferSize = bufferSize; else throw new IllegalArgumentException("bufferSize"); }
    public int    getBufferSize()                         { return m_bufferSize; }

    /**
     * Zero is rejected because Object.wait(0) waits until notified instead of timing out.
     */
    public void   setDelay(long delay)                    { if (delay > 0)       m_delay      = delay;      else throw new IllegalArgumentException("delay"); }
    public long   getDelay()                              { return m_delay; }

    /**
     * Loads the class by name and delegates; a lookup failure becomes LogException number 1.
     */
    public void registerMessageFormat(String key, String className) throws LogException {
        Class       clazz;
        try {
            clazz = Class.forName(className);
        } catch (Throwable exception) {
            throw new LogException(CLASS, 1, exception, className);
        }
        registerMessageFormat(key, clazz);
    }

    public void registerMessageFormat(String key, Class clazz) throws LogException {
        LogMessageFormat       format;
        try {
            // The class needs an accessible no-argument constructor and must implement
            // LogMessageFormat. Any failure, including the cast, becomes LogException number 2.
            format = (LogMessageFormat) clazz.newInstance();
        } catch (Throwable exception) {
            throw new LogException(CLASS, 2, exception, clazz);
        }
        registerMessageFormat(key, format);
    }

    public void registerMessageFormat(String key, LogMessageFormat format) throws LogException {
        m_formats.put(key, format);
    }

    public boolean hasMessageFormat(String key)
    {
        return m_formats.containsKey(key);
    }

    public LogMessageFormat getMessageFormat(String key)
    {
        return (LogMessageFormat) m_formats.get(key);
    }

    public Enumeration messageFormats()
    {
        return m_formats.keys();
    }

    public void unregisterMessageFormat(String key) throws LogException
    {
        m_formats.remove(key);
    }

    /**
     * Must run before write has any effect. A second call without destroy throws
     * IllegalStateException.
     */
    public void init() throws LogException
    {
        if (!m_active) {
            m_active = true;
            m_buffer = new StringBuffer(m_bufferSize);
            m_thread = new Thread(this, getName());
            m_thread.setDaemon(true);
            m_thread.start();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Always returns true, even when the message is dropped because the writer is inactive or the
     * format key is null or unregistered.
     */
    public boolean write(LogMessage message)
    {
        if (m_active) {
            String        formatName = message.getFormat();
            if(formatName != null)
            {
				LogMessageFormat       format     = (LogMessageFormat) m_formats.get(formatName);
				if (format != null)
				{
					// Formatting happens outside the lock, so only the append holds up the printer
					// thread.
					String text       = format.format(message, m_locale);
					synchronized(m_buffer) {
						m_buffer.append(text);
						m_buffer.append(NEWLINE);
						if (m_buffer.length() >= m_bufferSize)
						{
							m_buffer.notify();
						}
					}
				}
            }
        }
        return true;
    }

    /**
     * Each pass waits up to m_delay or until notified, then prints everything buffered and empties
     * it. The m_active check comes after the flush, so text written before destroy is still
     * printed on the final pass. An interrupt just starts the next pass.
     */
    public void run()
    {
        do {
            synchronized(m_buffer) {
                try {
                    m_buffer.wait(m_delay);
                    if (m_buffer.length() > 0) {
                        System.out.print(m_buffer.toString());
                        m_buffer.setLength(0);
                    }
                } catch (InterruptedException exception) {
                }
            }
        } while (m_active);
    }

    /**
     * Clears m_active before notifying so the woken thread exits after its flush, then joins it so
     * buffered text is printed before this returns.
     */
    public void destroy() throws LogException
    {
        m_active = false;
        synchronized(m_buffer) {
            m_buffer.notify();
        }
        try {
            m_thread.join();
        } catch (InterruptedException exception) {
        }
        m_thread = null;
    }

} /* DefaultLogWriter */
