/*
 * Buffers formatted log lines in memory, and a background daemon thread writes them to UTF-8
 * temporary files, starting a new file when the current one would reach the length limit. write
 * formats each message with the formatter registered under the message's format name and appends
 * it to a shared StringBuffer. Both sides use that buffer's monitor, and the thread wakes after
 * the delay or as soon as the buffer reaches its size threshold. write does nothing until init has
 * run, and destroy stops the loop, lets one last pass flush what is buffered, and closes the file.
 */
package com.hp.mwlabs.csf;

import com.hp.mw.common.util.logging.LogException;
import com.hp.mw.common.util.logging.LogMessage;
import com.hp.mw.common.util.logging.LogMessageFormat;
import com.hp.mw.common.util.logging.LogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public
class FileLogWriter implements LogWriter, Runnable {

    // Public Constants --------------------------------------------------------

    public static final String CLASS = FileLogWriter.class.getName();

    /**
     * Default for getName, which init also uses as the name of the writer thread.
     */
    public static final String DEFAULT_NAME = "csf.file.writer";

    /**
     * Buffered characters at which write wakes the writer thread before the delay runs out; also
     * the starting capacity of the buffer made in init.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024;

    public static final String DEFAULT_PREFIX = "csf-log";

    public static final String DEFAULT_SUFFIX = ".txt";

    /**
     * 65536: once the current file's length plus the buffered characters reaches this, the thread
     * closes that file and opens a new one.
     */
    public static final long DEFAULT_MAX_LENGTH = (1024 * 64);

    /**
     * Milliseconds the writer thread waits between passes when nothing wakes it early.
     */
    public static final long DEFAULT_DELAY = 1000;

    public static final String NEWLINE =
        System.getProperty("line.separator", "\n");

    // Private Members ---------------------------------------------------------

    private String m_name;

    private Locale m_locale;

    private int m_bufferSize;

    /**
     * Shared by write and the writer thread; its monitor guards its contents and also carries the
     * wake-up notify.
     */
    private StringBuffer m_buffer;

    private File m_directory;

    /**
     * Current output file; it stays null until the first pass with buffered text, and again after
     * a rollover or shutdown.
     */
    private File m_file;

    private OutputStreamWriter m_writer;

    private String m_prefix;

    private String m_suffix;

    private long m_maxLength;

    private long m_delay;

    private Thread m_thread;

    /**
     * Set by init and cleared by destroy; write ignores messages while it is false, and the thread
     * loop ends after the pass during which it turns false.
     */
    private boolean m_active;

    /**
     * Maps a format name, as returned by LogMessage.getFormat, to the formatter that write uses
     * for it.
     */
    private Hashtable m_formats;

    // Constructors ------------------------------------------------------------

    public FileLogWriter() {
        setName(DEFAULT_NAME);
        // No locale by default; write passes whatever is set straight to each formatter.
        setLocale(null);
        setBufferSize(DEFAULT_BUFFER_SIZE);
        m_directory = null;
        m_writer = null;
        setPrefix(DEFAULT_PREFIX);
        setSuffix(DEFAULT_SUFFIX);
        setMaxLength(DEFAULT_MAX_LENGTH);
        setDelay(DEFAULT_DELAY);
        m_buffer = new StringBuffer();
        m_thread = null;
        m_active = false;
        m_formats = new Hashtable();
    }

    // Getters and Setters -----------------------------------------------------

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void setLocale(String language, String country) {
        setLocale(new Locale(language, country));
    }

    public void setLocale(Locale locale) {
        m_locale = locale;
    }

    public Locale getLocale() {
        return m_locale;
    }

    public void setBufferSize(int bufferSize) {
        // Zero is allowed: every write then meets the threshold (length >= 0) and notifies the
        // thread at once.
        if (bufferSize < 0) {
            throw new IllegalArgumentException("bufferSize");
        }
        m_bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return m_bufferSize;
    }

    public void setDirectory(File directory) {
        // The directory must already exist; while it is unset, File.createTempFile puts files in
        // the system temporary directory.
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("directory");
        }
        m_directory = directory;
    }

    public File getDirectory() {
        return m_directory;
    }

    public File getFile() {
        return m_file;
    }

    public void setPrefix(String prefix) {
        // Leading and trailing blanks are dropped, so "  log " is stored as "log" and an all-blank
        // value is rejected.
        if (prefix.trim().length() <= 0) {
            throw new IllegalArgumentException("prefix");
        }
        m_prefix = prefix.trim();
    }

    public String getPrefix() {
        return m_prefix;
    }

    public void setSuffix(String suffix) {
        if (suffix.trim().length() <= 0) {
            throw new IllegalArgumentException("suffix");
        }
        m_suffix = suffix.trim();
    }

    public String getSuffix() {
        return m_suffix;
    }

    public void setMaxLength(long maxLength) {
        if (maxLength <= 0) {
            throw new IllegalArgumentException("maxLength");
        }
        m_maxLength = maxLength;
    }

    public long getMaxLength() {
        return m_maxLength;
    }

    public void setDelay(long delay) {
        if (delay <= 0) {
            throw new IllegalArgumentException("delay");
        }
        m_delay = delay;
    }

    public long getDelay() {
        return m_delay;
    }

    // LogMessageFormat Management ---------------------------------------------

    public void registerMessageFormat(String format, String className)
        throws LogException {

        Class clazz;
        // Loads the class by name and hands it to the Class overload; any loading failure is
        // wrapped in a LogException with code 1.
        try {
            clazz = Class.forName(className);
        } catch (Throwable e) {
            throw new LogException(CLASS, 1, e, className);
        }
        registerMessageFormat(format, clazz);
    }

    public void registerMessageFormat(String format, Class clazz)
        throws LogException {

        LogMessageFormat object;
        // Instantiates through the class's no-argument constructor; any failure, including a class
        // that does not implement LogMessageFormat, becomes a LogException with code 2.
        try {
            object = (LogMessageFormat) clazz.newInstance();
        } catch (Throwable e) {
            throw new LogException(CLASS, 2, e, clazz);
        }
        registerMessageFormat(format, object);
    }

    public void registerMessageFormat(String format, LogMessageFormat object)
        throws LogException {

        // Hashtable.put replaces any formatter already registered under the same name.
        m_formats.put(format, object);
    }

    public boolean hasMessageFormat(String format) {
        return m_formats.containsKey(format);
    }

    public LogMessageFormat getMessageFormat(String format) {
        return (LogMessageFormat) m_formats.get(format);
    }

    public Enumeration messageFormats() {
        return m_formats.keys();
    }

    public void unregisterMessageFormat(String format)
        throws LogException {

        m_formats.remove(format);
    }

    // Lifecycle Methods -------------------------------------------------------

    public void init() throws LogException {
        // A second init without destroy is rejected, so only one writer thread runs per active
        // period.
        if (m_active) {
            throw new IllegalStateException();
        }
        m_active = true;
        // A fresh buffer sized to the current buffer size; a later setBufferSize does not change
        // this capacity but does change the notify threshold that write reads.
        m_buffer = new StringBuffer(m_bufferSize);
        m_thread = new Thread(this, getName());
        // Daemon, so a running writer does not keep the JVM alive; buffered text reaches the file
        // at exit only if destroy runs first.
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public boolean write(LogMessage message) {
        if (m_active) {
            // Messages whose format is null or has no registered formatter are skipped; the result
            // is true in every case.
            String format = message.getFormat();
            if (format != null) {
                LogMessageFormat formatter =
                    (LogMessageFormat) m_formats.get(format);
                if (formatter != null) {
                    String text = formatter.format(message, m_locale);
                    synchronized (m_buffer) {
                        m_buffer.append(text);
                        m_buffer.append(NEWLINE);
                        // Example: with size 1024, the append that brings the buffer to 1024 or
                        // more characters wakes the thread instead of leaving it to wait out the
                        // delay.
                        if (m_buffer.length() >= m_bufferSize) {
                            m_buffer.notify();
                        }
                    }
                }
            }
        }
        return true;
    }

    public void run() {
        // The loop checks m_active only after a pass, so the pass woken by destroy still writes
        // what is buffered before the thread leaves.
        do {
            synchronized (m_buffer) {
                try {
                    // Returns after the delay, on a notify from write or destroy, or on an
                    // interrupt; the monitor is held again before the buffer is read, so write
                    // blocks during the file work below.
                    m_buffer.wait(m_delay);
                    int length = m_buffer.length();
                    if (length > 0) {
                        // Rollover example: a file of 65000 bytes, 600 buffered characters and a
                        // limit of 65536 give 65600 >= 65536, so the file is closed and a new one
                        // is made below. A single pass writes the whole buffer to one file, so one
                        // buffer larger than the limit makes a file longer than the limit.
                        if ( (m_file != null)
                           && ((m_file.length() + length) >= m_maxLength) ) {
                            try {
                                m_writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            m_writer = null;
                            m_file = null;
                        }
                        if (m_writer == null) {
                            try {
                                // Each new file gets a unique name built from the prefix and
                                // suffix.
                                m_file = File.createTempFile
                                    (m_prefix, m_suffix, m_directory);
                                m_writer = new OutputStreamWriter
                                    (new FileOutputStream(m_file), "UTF-8");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Without a file (it could not be created) nothing is written; the next
                        // pass tries to create one again.
                        if (m_writer != null) {
                            try {
                                m_writer.write(m_buffer.toString());
                                m_writer.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Emptied whether or not the write succeeded, so each buffered line is
                        // written at most once.
                        m_buffer.setLength(0);
                    }
                } catch (InterruptedException e) {
                    // just fall out of synch block
                }
            }
        } while (m_active);
        if (m_writer != null) {
            try {
                m_writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A later init starts a new file.
            m_writer = null;
            m_file = null;
        }
    }

    public void destroy() throws LogException {
        // Cleared before the notify so that the thread it wakes ends its loop after that pass.
        m_active = false;
        synchronized (m_buffer) {
            m_buffer.notify();
        }
        try {
            // Waits for the final pass and the file close, so once destroy returns the buffered
            // text has been written.
            m_thread.join();
        } catch (InterruptedException e) {
            // thread might have terminated
        }
        m_thread = null;
    }

}
